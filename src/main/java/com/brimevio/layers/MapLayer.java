package com.brimevio.layers;

public class MapLayer {


	 /**
	  * Static and not final, so reassigning any of these changes them for every MapLayer.
	  */
	 static int  tsize = 50;		// width of map diamond
	   static int  msize = 500;		// size of map array;
	   static int csize = 6;

				// continent size in map patches
	static   int continentSize = 100;
	 /**
	  * Null until assigned; this class never allocates it.
	  */
	 char grassCache[][];
	 boolean
	 dontProcessTouchEnded = false;
	 boolean
	 changeVerticalArrow = false;
	 boolean fixArrow = false;
	 boolean closestBarbFound = false;
	 boolean closestNonBarbFound = false;
	 int
	 x_offset = 200,
	 y_offset = 200;
}
