/*
 * Holds drawables by string id in one process-wide LruCache, reached through getInstance().
 */
package com.dalmeria.studio.data;

import android.graphics.drawable.Drawable;
import android.util.LruCache;

import java.io.Serializable;

/**
 * Memory cache of the most recently used drawables, shared by the whole app. It is Serializable
 * only so that records holding ImageRecords can travel; it always resolves to the one instance.
 */
public class LabmdaBuffer implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final int SIZE = 50;
	private static LabmdaBuffer sInstance;
	/**
	 * LruCache counts entries here, so it keeps the 50 most recently used drawables and evicts the
	 * least recently used; being transient, the drawables never enter serialized data.
	 */
	private final transient LruCache<String, Drawable> mDrawables = new LruCache<String, Drawable>(SIZE);

	public static synchronized LabmdaBuffer getInstance() {
		if (sInstance == null)
			sInstance = new LabmdaBuffer();
		return sInstance;
	}

	public void addDrawable(String id, Drawable drawable) {
		mDrawables.put(id, drawable);
	}

	public Drawable get(String id) {
		return mDrawables.get(id);
	}

	/**
	 * A deserialized copy would have a null cache because the field is transient, so it is swapped
	 * for the shared instance.
	 */
	private Object readResolve() {
		return getInstance();
	}
}
