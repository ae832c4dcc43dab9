package com.apple.itunes;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * Wraps a COM collection of visuals. Each lookup returns a fresh IITVisual that owns the returned
 * pointer.
 */
public class IITVisualCollection extends Dispatch {

	public static final String componentName = "iTunesLib.IITVisualCollection";

	public IITVisualCollection() {
		super(componentName);
	}

	/** 
	 * This constructor is used instead of a cast operation to 
	 *  turn a Dispatch object into a wider object - it accepts the
	 * Dispatch object passed in 'd' and copies it into the new object
	 */
	public IITVisualCollection(Dispatch d) {
		// take the given object and put it in us
		m_pDispatch = d.m_pDispatch;
		// null out the input's pointer
		d.m_pDispatch = 0;
	}

	public IITVisualCollection(String compName) {
		super(compName);
	}

  	/**
	 * long Count ( ) ;
	 */
		  
   public int getCount() { 
	 return (Dispatch.get(this, "Count").toInt());
   }
   /**
     * public IITVisual Item(int index); the visual at the given index
     */
    public IITVisual getItem(int index) {
	    // index is passed unchanged to the COM Item call.
	    return new IITVisual(Dispatch.call(this, "Item", new Variant(index)).toDispatch());
    }
   /**
     * public IITVisual ItemByName(String name); the visual with the given name
     */
    public IITVisual getItemByName(String index) {
	    // The parameter is named index but carries the visual's name.
	    return new IITVisual(Dispatch.call(this, "ItemByName", index).toDispatch());
    }

    /**
     * Returns the raw _NewEnum Variant for enumerating the collection.
     */
    public Variant get_NewEnum() {
	    return Dispatch.get(this, "_NewEnum");
    }
}
