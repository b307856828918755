package com.Selsalio.lagubersinarmahesalenar;

/** Attribute arrays of the project's views, in the index order their constructors read. */
public class ViewAttrs {
	public static class Styleable {
		/** 0 aspectScale, 1 heightRatio, 2 relativeTo, 3 widthRatio. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
