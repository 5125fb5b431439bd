package com.example.swiplistview;

public final class R {
	
	public static final class attr {
		
		public static final int slideAnimationTime = 0x7f010049;
		
		public static final int slideMode = 0x7f01004a;
		
		public static final int slideLeftAction = 0x7f01004b;
		
		public static final int slideRightAction = 0x7f01004c;
		
	}
	
	public static final class id {
		
		public static final int slide_id_front_view = 0x7f0c0014;
		
		public static final int slide_id_left_back_view = 0x7f0c0015;
		
		public static final int slide_id_right_back_view = 0x7f0c0016;
		
		public static final int none = 0x7f0c001e;
		
		public static final int both = 0x7f0c002b;
		
		public static final int left = 0x7f0c002c;
		
		public static final int right = 0x7f0c002d;
		
		public static final int reveal = 0x7f0c002e;
		
		public static final int scroll = 0x7f0c002f;
		
	}
	 public static final class styleable {
	        public static final int[] SlideListView = {
	                0x7f010049,
	                0x7f01004a,
	                0x7f01004b,
	                0x7f01004c
	        };
	        public static final int SlideListView_slideAnimationTime = 0;
	        public static final int SlideListView_slideMode = 1;
	        public static final int SlideListView_slideLeftAction = 2;
	        public static final int SlideListView_slideRightAction = 3;
	    };

	
}
