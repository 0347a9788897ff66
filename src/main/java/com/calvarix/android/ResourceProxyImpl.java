/*
 * Supplies osmdroid's strings, bitmaps and drawables from this app's resources when a matching
 * resource exists, and otherwise uses the osmdroid defaults. Each lookup finds the R field named
 * like the requested enum constant. Any exception on that path, such as a missing field, falls
 * back to the superclass result.
 */
package com.calvarix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.lang.reflect.Field;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

public class ResourceProxyImpl extends DefaultResourceProxyImpl {
	 
	private final Context mContext; 
 
	public ResourceProxyImpl(Context pContext) { 
	super(pContext); 
	mContext = pContext; 
	} 
	
	public String getString(ResourceProxy.string pResId) { 
		String result;
		try { 
			// Reads the static R.string field whose name equals the enum constant's name;
			// getInt(null) works because the field is static.
			final Field field = R.string.class.getDeclaredField(pResId.name()); 
			final int i = field.getInt(null);  
			result = mContext.getString(i); 
		} catch (Exception e) { 
			// Any failure, including no field of that name, returns the default osmdroid string.
			result = super.getString(pResId); 
		} 
		return result; 
	} 
	
	public Bitmap getBitmap(ResourceProxy.bitmap pResId) {   
		Bitmap result; 
		try { 
			final Field field = R.drawable.class.getDeclaredField(pResId.name()); 
			final int i = field.getInt(null);  
			// Decodes a new Bitmap from the app drawable on every call; nothing is cached here.
			result = BitmapFactory.decodeResource(mContext.getResources(), i); 
		} catch (Exception e) {  
			result = super.getBitmap(pResId);  
		} 
		return result; 
	} 
	
	public Drawable getDrawable(ResourceProxy.bitmap pResId) { 
		Drawable result; 
		try { 
			final Field field = R.drawable.class.getDeclaredField(pResId.name()); 
			final int i = field.getInt(null);  
			// Uses the same name-based lookup as getBitmap but returns a Drawable from the app
			// resources.
			result = mContext.getResources().getDrawable(i); 
		} catch (Exception e) { 
			result = super.getDrawable(pResId); 
		} 
		return result; 
	} 
}
