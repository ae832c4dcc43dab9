package com.apple.itunes;

/**
 * The type-library enumeration that the matching IT* interface extends; no caller reads its values.
 */
public interface __MIDL___MIDL_itf_iTunesCOMInterface_0278_0001 {
}
