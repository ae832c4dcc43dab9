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
		super();
		this.normalizerForm = normalizerForm;
		m.forEach(this::put);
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
	@Override
	public OPFManifestItem get(Object key) {
		return super.get(normalize((String) key));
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
	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(normalize((String) key));
	}

	private String normalize(String value) {
		return Normalizer.normalize(value, this.normalizerForm);
	}

}
