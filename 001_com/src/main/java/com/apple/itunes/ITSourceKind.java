/*
 * Declares no members; everything it offers comes from
 * __MIDL___MIDL_itf_iTunesCOMInterface_0283_0001.
 */
package com.apple.itunes;

public interface ITSourceKind extends __MIDL___MIDL_itf_iTunesCOMInterface_0283_0001 {
}
