package com.apple.itunes.epubtoolkit.util;

import com.apple.itunes.epubtoolkit.model.OPFManifestItem;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;

/**
 * Manifest map whose keys are Unicode-normalized, so NFC and NFD spellings of one href find the
 * same item.
 */
public class NormalizedManifestMap extends HashMap<String, OPFManifestItem> {

	private static final long serialVersionUID = -4456234288471678350L;
	private final Normalizer.Form normalizerForm;

	public NormalizedManifestMap(Normalizer.Form normalizerForm) {
		super();
		this.normalizerForm = normalizerForm;
	}

	public NormalizedManifestMap(Normalizer.Form normalizerForm, int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
		this.normalizerForm = normalizerForm;
	}

	public NormalizedManifestMap(Normalizer.Form normalizerForm, int initialCapacity) {
		super(initialCapacity);
		this.normalizerForm = normalizerForm;
	}

	public NormalizedManifestMap(Normalizer.Form normalizerForm, Map<? extends String, ? extends OPFManifestItem> m) {
		super(m);
		this.normalizerForm = normalizerForm;
	}

	public Normalizer.Form getNormalizerForm() {
		return this.normalizerForm;
	}

	/**
	 * Looks up the item under the normalized key. Only get, put and
	 * containsKey normalize the key; other inherited methods use keys as
	 * given, which leads to errors since the key is not normalized
	 * consistently.
	 */
	public OPFManifestItem get(String key) {
		// This overload takes a String rather than overriding get(Object), so a call through a Map
		// reference is not normalized.
		return super.get(normalize(key));
	}

	/**
	 * Stores the item under the normalized key. Only get, put and containsKey
	 * normalize the key; other inherited methods use keys as given, which
	 * leads to errors since the key is not normalized consistently.
	 */
	@Override
	public OPFManifestItem put(String key, OPFManifestItem value) {
		return super.put(normalize(key), value);
	}

	/**
	 * Checks for the normalized key. Only get, put and containsKey normalize
	 * the key; other inherited methods use keys as given, which leads to
	 * errors since the key is not normalized consistently.
	 */
	public boolean containsKey(String key) {
		// containsKey(Object) is not overridden either, so a call through a Map reference compares
		// the raw key.
		return super.containsKey(normalize(key));
	}

	private String normalize(String value) {
		return Normalizer.normalize(value, this.normalizerForm);
	}

}
