/*
 * Lets the user preview and change how voicemail list rows look: palette, picture shape, text
 * display mode, flat or card rows, background and title bar style. Pending choices live in fields
 * copied from AppConfig when the activity is constructed. Menu items, checkboxes, the action bar
 * text and the color dialogs change those fields and then call updateviews, which picks a light or
 * dark layout and redraws six sample rows from one sample Voicemail through dummyview. Nothing
 * reaches AppConfig until saveChanges runs, either from the Save menu item or from the prompt
 * shown when Back is pressed with unsaved edits. Pausing finishes the activity, so any edits not
 * saved by then are dropped.
 */
package com.prisaza.voicemailplus.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.prisaza.voicemailplus.AppConfig;
import com.prisaza.voicemailplus.AppSettings;
import com.prisaza.voicemailplus.Voicemail;
import com.prisaza.voicemailplus.VoicemailListAdapter;
import com.prisaza.voicemailplus.and.R;

public class DisplaySettingsActivity extends SherlockActivity {

	/**
	 * Sample voicemail built in onCreate; updateviews overwrites its CNAM before each row so that
	 * the caller name labels that row's display mode.
	 */
	private Voicemail vm;
	/**
	 * Palette index: 0 to 7 are built-in palettes and 99 means customClr is used. Like the fields
	 * below, it starts from AppConfig and is written back only by saveChanges.
	 */
	int NewColor=AppConfig.ColorMode;
	/**
	 * Selected row display mode, one of the tags 0 to 5 that updateviews gives the sample rows.
	 */
	int SelView=AppConfig.VTTDisplayMode;	
	boolean title=AppConfig.TitleColor;
	/**
	 * Together with roundType this encodes the picture style: NoRounder true with roundType 0 is
	 * square, false with 0 is rounded corners, 1 is circle and 2 is arc.
	 */
	private boolean NoRounder=AppConfig.norounder;
	private int roundType=AppConfig.roundType;
	/**
	 * Palette last laid out by updateviews; -1 makes the next call choose a layout even when
	 * NewColor is unchanged.
	 */
	int lastColor=-1;
	/**
	 * Layout resource last set by updateviews, or 0 when none is known, which forces the next
	 * setContentView.
	 */
	int curLay;
	int customClr=AppConfig.COLOR_CUSTOM;
	int customBG=AppConfig.LBBackgroundColor;
	private boolean nolistpics=AppConfig.NoListPics;
	private boolean flatview=AppConfig.FLATVIEW;
	
	/**
	 * Copies every pending field back into AppConfig, then clears the adapter's cache, with
	 * saveprefs as the last step.
	 */
	void saveChanges()
	{
		AppConfig.VTTDisplayMode=SelView;
		AppConfig.ColorMode=NewColor;
		AppConfig.TitleColor=title;
		AppConfig.norounder=NoRounder;
		AppConfig.roundType=roundType;
		AppConfig.ClearList=true;
		AppConfig.COLOR_CUSTOM=customClr;
		AppConfig.LBBackgroundColor=customBG;
		AppConfig.NoListPics=nolistpics;
		AppConfig.FLATVIEW=flatview;
		VoicemailListAdapter.clearcache();
		AppSettings.saveprefs(DisplaySettingsActivity.this);

	}
	
	/**
	 * Finishes at once when all nine pending fields match AppConfig, otherwise asks whether to
	 * save or discard. Cancelling the prompt leaves the activity open with the edits intact.
	 */
	private void checkChanges()
	{
		if(AppConfig.VTTDisplayMode==SelView&&AppConfig.ColorMode==NewColor&&
				AppConfig.TitleColor==title&&
				AppConfig.roundType==roundType&&
				AppConfig.norounder==NoRounder&&
				AppConfig.NoListPics==nolistpics&&
				AppConfig.FLATVIEW==flatview&&
				AppConfig.LBBackgroundColor==customBG&&
				AppConfig.COLOR_CUSTOM==customClr)
			finish();
		else
			changesQuestion();
	}
	
	private void changesQuestion()
	{
		   new AlertDialog.Builder(DisplaySettingsActivity.this)

			.setIcon(R.drawable.pflogo)
			.setTitle(R.string.dischange)
	
		   		.setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
		  
		   			// Discard closes without touching AppConfig, so the edits are lost.
		   			public void onClick(DialogInterface dialog, int whichButton) {
		   				finish(); 
		   			}
		   		})


		         .setNeutralButton(R.string.save, new DialogInterface.OnClickListener() {
		  
		       // Save persists and then closes, the same as the Save menu item.
		       public void onClick(DialogInterface dialog, int whichButton) {
		    	   saveChanges();
		    	   finish(); 
		       	} 	
		        })

			   		  .show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Item 1 is labelled with the current palette name from the skin array; values that fail
        // this range check, such as negatives, show CUSTOM.
        String[] colortypes = getResources().getStringArray(R.array.entries_skin_preference);
        String cclr;
		if(NewColor>=0 && NewColor<=colortypes.length)
			cclr=colortypes[NewColor];
		else
			cclr="CUSTOM";
		
		menu.add(0, 1, 0, cclr).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		// Item 3 shows the current picture style using the same encoding that
		// onOptionsItemSelected cycles. Later checks override earlier ones, so roundType 1 or 2
		// wins whatever NoRounder is.
		int p=R.string.sqpics;
		
		if(NoRounder&&roundType==0)
			p=R.string.sqpics;
		if(!NoRounder&&roundType==0)
			p=R.string.rrpics;
		if(1==roundType)
			p=R.string.cirpics;

		if(2==roundType)
			p=R.string.arcpics;
		
		// The picture style item is left out while pictures are hidden, so the style can't be
		// cycled then.
		if(!nolistpics)
			menu.add(0, 3, 0, p).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);


		menu.add(0, 4, 0, R.string.save).setIcon(R.drawable.ic_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		// Items 8 and 9 are labelled with the action they will take, which is the opposite of the
		// current state.
		String pics="Don't Show Pics";
		
		if(nolistpics)
			pics="Show Pics";
		
		menu.add(0, 8, 0, pics).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		String flat="Flat View";
		if(flatview)
			flat="Card View";
		
		menu.add(0, 9, 0, flat).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		menu.add(0, 5, 0, "Custom Color").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		menu.add(0, 6, 0, "Custom Background").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		menu.add(0, 7, 0, "Default Colors").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		
		return true;
	}
	
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) { 
       // ret stays false for unhandled ids. Every path except Save still reaches updateviews,
       // which also rebuilds the menu labels.
       boolean ret=false;
       switch(item.getItemId())
       {
       // Steps the picture style square, rounded, circle, arc, then back to square. Each branch
       // breaks, so one tap takes only one step.
       case 3:
        	ret=true;
        	if(NoRounder&&roundType==0)
        	{
        		NoRounder=false;
        		roundType=0;//Rounded
        		break;
        	}
        	if(!NoRounder&&roundType==0)
        	{
        		NoRounder=false;
        		roundType=1;//Circle
        		break;
        	}
        	if(1==roundType)
        	{
        		NoRounder=false;
        		roundType=2;//Arc
        		break;
        	}
        	if(2==roundType)
        	{
        		//return to default
        		NoRounder=true;
        		roundType=0;//Square
        		break;
        	}      	
        	break;
        // Returns before updateviews because the activity is finishing.
        case 4:
        	saveChanges();
        	finish();
        	return true;
        case 1:
        	ret=true;
        	// Cycles palettes 0 to 7 and wraps to 0. From the custom value 99 the next tap also
        	// goes to 0, because 99 is not below 7.
        	if(7>NewColor)NewColor++;
        	else NewColor=0;
            break; 
        case 5:
        	ret=true;
        	// Custom mode is chosen before the dialog opens, so if no color is picked the rows
        	// show the previous customClr.
        	NewColor=99;
        	customcolor();
        	break;
        case 6:
        	ret=true;
        	custombgcolor();
        	break;
        case 7:
        	ret=true;
        	NewColor=1;
        	// Resets to palette 1 with a light gray, opaque background.
        	customBG=0xffefefef;
        	break;
        case 8:
        	ret=true;
        	nolistpics=nolistpics?false:true;
        	break;
        case 9:
        	ret=true;
        	flatview=flatview?false:true;
        	// After any earlier updateviews, lastColor equals NewColor, so NewColor keeps its
        	// value. Clearing lastColor and curLay forces updateviews to call setContentView
        	// again, so the cards are rebuilt from the layout with its elevation and radius,
        	// undoing what flat view zeroed.
        	NewColor=lastColor;
        	lastColor=-1;
        	curLay=0;
        	break;
        }       
       updateviews(); 
       return ret; 
   }
    
	/** Called when the activity is first created. */   
	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
   	setContentView(R.layout.displaysettingsactivity);
	String tips=getString(R.string.exampletext);
	String ds="1:00";
	// Fixed sample arguments used only to fill the preview rows.
	String did="20200608114342000000TESTTIP";
	vm=new Voicemail(null, "", did, AppConfig.PhoneNumber, 
			"5555550100", AppConfig.PhoneNumber, "", ds, tips, 1, 0, 1, 0,3,null);
	vm.makeDTS();
	ActionBar actionbar=getSupportActionBar();
	actionbar.setCustomView(R.layout.display_custom_view);
	actionbar.setDisplayShowTitleEnabled(true);
	actionbar.setTitle(R.string.displayPrefs);
	actionbar.setDisplayShowCustomEnabled(true);
	actionbar.setSplitBackgroundDrawable(getResources().getDrawable(R.drawable.dkgray));
	}
	
	@Override
	public void onResume() {
		super.onResume(); 
	    // updateviews writes to ABtv, so it must be found before the first updateviews call.
	    ABtv=(TextView)findViewById(R.id.abtextview);	    
	    ABtv.setOnClickListener(abtvclick);
	    updateviews();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Leaving the screen ends it, so unsaved edits are discarded without a prompt.
		finish();
	}

	void updateviews()
	{
		// The layout is only reconsidered when the palette changed since the last call or
		// lastColor was reset to -1.
		if(lastColor!=NewColor)
		{
			// Palettes 1 and 4 have light card colors and use the light layout. The dark layout is
			// set only when it is not already current, which avoids needless layout swaps.
			if(1 == NewColor || 4 == NewColor)
			{
				setContentView(R.layout.displaysettingsactivity_wite);
				curLay=R.layout.displaysettingsactivity_wite;
			}
			else if (R.layout.displaysettingsactivity != curLay)
			{
				setContentView(R.layout.displaysettingsactivity);
				curLay=R.layout.displaysettingsactivity;
			}
			lastColor=NewColor;
		}
		// For a custom color the layout follows brightness: all channels at or below 140 count as
		// dark. For example, 0x808080 gives 128, 128, 128 and the dark layout, while 0x8cff00 has
		// g at 255 and gets the light layout.
		if(99 == NewColor)
		{
			int r=(customClr>>16)&0xff;
			int g=(customClr>>8)&0xff;
			int b=(customClr)&0xff;
			
			
			if( 140 >= r && 140 >= g && 140 >= b)
			{
				if(R.layout.displaysettingsactivity != curLay)
					setContentView(R.layout.displaysettingsactivity);
				curLay=R.layout.displaysettingsactivity;
			}
			else
			{
				if(R.layout.displaysettingsactivity_wite != curLay)
					setContentView(R.layout.displaysettingsactivity_wite);
				curLay=R.layout.displaysettingsactivity_wite;
			}
			
		}

	 	// Views are looked up after each possible setContentView, since it replaces the whole
	 	// tree. Alpha is forced to 0xff so the background is drawn opaque.
	 	ScrollView sv=(ScrollView)findViewById(R.id.dispsett);
	 	sv.setBackgroundColor(customBG|0xff000000);
     	// The shared sample is relabelled right before each row because dummyview reads CNAM at
     	// once. The ids 0 to 5 become checkbox tags stored in SelView, and status 2 makes every
     	// row bold.
     	vm.CNAM="No text";
	    View dv= findViewById(R.id.messagerow3);
	    dummyview(dv, 2,2);
     	vm.CNAM="One line";
	    dv= findViewById(R.id.messagerow2);
	    dummyview(dv, 0,2);
     	vm.CNAM="Full text";
	    dv= findViewById(R.id.messagerow1);
	    dummyview(dv, 1,2);
     	vm.CNAM="No text, Quick Actions";
	    dv= findViewById(R.id.messagerow4);
	    dummyview(dv, 3,2);
     	vm.CNAM="One line, Quick Actions";
	    dv= findViewById(R.id.messagerow5);
	    dummyview(dv, 4,2);
     	vm.CNAM="Full text, Quick Actions";
	    dv= findViewById(R.id.messagerow6);
	    dummyview(dv, 5,2);
	    ActionBar actionbar=getSupportActionBar();
	    if(title)
	    	actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));
	    else
	    	actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_action_bk));
	    actionbar.setSplitBackgroundDrawable(getResources().getDrawable(R.drawable.dkgray));
	   
		if(title)
			ABtv.setText("Remove title background");
		else
			ABtv.setText("Enable title background");
	  	actionbar.setDisplayShowCustomEnabled(false);
	  	actionbar.setDisplayShowCustomEnabled(true);
	    actionbar.setDisplayShowTitleEnabled(true);

	    // Rebuilds the options menu so labels such as the palette name and picture style match the
	    // new fields.
	    invalidateOptionsMenu();
	    
	}

    /**
     * Fills one sample card from the pending settings: picture visibility and mask, card color,
     * flat style, the checkbox for display mode id, and text colors taken from the palette's
     * status table at index status.
     */
    private void dummyview(View v, int id, int status)
    {
    	if(null==v)
    		return;
        v.setTag(id);
        TextView CT=(TextView)v.findViewById(R.id.cnamtext);
        TextView TT=(TextView)v.findViewById(R.id.timetext);
        TextView NT=(TextView)v.findViewById(R.id.numbertext);
        TextView VT=(TextView)v.findViewById(R.id.vtttext);
        TextView ST=(TextView)v.findViewById(R.id.sizetext);
        TextView TO=(TextView)v.findViewById(R.id.totext);
        TextView DT=(TextView)v.findViewById(R.id.datetext);
        ImageView IV=(ImageView)v.findViewById(R.id.cimage);
        CheckBox cb=(CheckBox)v.findViewById(R.id.checkBox1);
        if(nolistpics)
        	IV.setVisibility(View.GONE);
        else
        	IV.setVisibility(View.VISIBLE);
        
        // INVISIBLE keeps the called-number field's space even when it is hidden.
        if(AppConfig.PowerUser)
        	TO.setVisibility(View.VISIBLE);
        else
        	TO.setVisibility(View.INVISIBLE);
        	
        // A zero scale would request a 0 by 0 bitmap, so 1 is stored in AppConfig itself. With
        // ScaleDens 2 the picture is 100 by 100 pixels.
        if(0f==AppConfig.ScaleDens)
        	AppConfig.ScaleDens=1;

        Bitmap PIC = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                R.drawable.emptycontact), (int)(50*AppConfig.ScaleDens), (int)(50*AppConfig.ScaleDens), true);
        int w=PIC.getWidth();
        int h=PIC.getHeight();                        
        Bitmap rounder = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rounder);

        // Rounding: draw the mask shape for the selected picture style
        Paint xferPaint= new Paint(Paint.ANTI_ALIAS_FLAG);        
        xferPaint.setColor(Color.RED);

        // Only the shape's alpha matters. roundType 0 draws corners of radius 15, 2 draws a circle
        // of radius w centred on the top-left corner for an arc shape, and 1 draws a centred
        // circle before falling into default.
        switch(roundType)
        {
        case 0:
        	canvas.drawRoundRect(new RectF(0, 0, w, h), 15,15, xferPaint);
        	break;
        case 2:
        	canvas.drawCircle(0,0,w, xferPaint);
        	break;
        case 1:
	        canvas.drawCircle(w/2, h/2, h/2, xferPaint);
        default:
            break;
        	
        }

        // Create the mask
        xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        Bitmap PIC2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(PIC2);
        resultCanvas.drawBitmap(PIC, 0, 0, null);
        // For the square style the mask is skipped and the full picture is shown.
        if(!NoRounder)
        {
            resultCanvas.drawBitmap(rounder, 0, 0, xferPaint);
        }
        
        IV.setImageBitmap(PIC2);     	
        
        if(null != cb)
        cb.setVisibility(View.VISIBLE);
		// A palette value not listed below leaves 0, a fully transparent card.
		int color=0;
		switch (NewColor) {
		case 0:
			color=0xff000000;
			break;
		case 1:
			color=0xffffffff;
			break;
		case 2:
			color=0xff3030d0;
			break;
		case 3:
			color=0xff9050ff;
			break;
		case 4:
			color=0xffffff80;
			break;
		case 5:
			color=0xffff90a0;
			break;
		case 6:
			color=0xff009898;
			break;
		case 7:
			color=0xffe05050;
			break;
		case 99:
			color=0xff000000|customClr;
			break;
		}

		CardView cv=(CardView) v;
  		cv.setCardBackgroundColor(color);
		
		// The new params keep width and height and add a 2 pixel bottom margin so flat rows stay
		// apart. Only setting the layout again undoes this, which menu item 9 forces.
		if(flatview)
		{
			cv.setCardElevation(0f);
			cv.setRadius(0f);
			cv.setMaxCardElevation(0f);
			LinearLayout.LayoutParams parms=new LinearLayout.LayoutParams(cv.getLayoutParams());
			parms.bottomMargin=2;
			cv.setLayoutParams(parms);
		}
        
        if(null != cb)
        {
        cb.setTag(id);
     // Detect changes in new Checkbox states
        cb.setOnCheckedChangeListener(null);
        if(SelView==id)
        	cb.setChecked(true);
        else
        	cb.setChecked(false);
        
        cb.setOnCheckedChangeListener(checkboxclick);
        }
        
		// Palettes 1 and 4 share the white table, and 5 and 6 share the pink one. Custom colors
		// use the same 140 threshold as the layout choice, so the text matches that layout.
		switch (NewColor) {
		case 0:
			color=VoicemailListAdapter.STAT_COLORS_BLACK[status];
			break;
		case 1:
			color=VoicemailListAdapter.STAT_COLORS_WHITE[status];
			break;
		case 2:
			color=VoicemailListAdapter.STAT_COLORS_BLUE[status];
			break;
		case 3:
			color=VoicemailListAdapter.STAT_COLORS_PURPLE[status];
			break;
		case 4:
			color=VoicemailListAdapter.STAT_COLORS_WHITE[status];
			break;
		case 5:
			color=VoicemailListAdapter.STAT_COLORS_PINK[status];
			break;
		case 6:
			color=VoicemailListAdapter.STAT_COLORS_PINK[status];
			break;
		case 7:
			color=VoicemailListAdapter.STAT_COLORS_RED[status];
			break;
		case 99:
			int r=(customClr>>16)&0xff;
			int g=(customClr>>8)&0xff;
			int b=(customClr)&0xff;
			
			
			if( 140 >= r && 140 >= g && 140 >= b)
				color=VoicemailListAdapter.STAT_COLORS_BLACK[status];
			else
				color=VoicemailListAdapter.STAT_COLORS_WHITE[status];
			break;
		}

		if(null != CT)
		{
			// An empty CNAM falls back to the formatted number.
			if(vm.CNAM.length() != 0)
			CT.setText(vm.CNAM);
			else
				CT.setText(vm.ANIFormatted);
			CT.setTextColor(color);
			if(2 == status)
			{
				CT.setTypeface(null, Typeface.BOLD);
			}
			else
				CT.setTypeface(null, Typeface.NORMAL);
		}

		if(null != NT)
		{
			NT.setText(vm.ANIFormatted);
			NT.setTextColor(color);
			if(2 == status)
			{
				NT.setTypeface(null, Typeface.BOLD);
			}
			else
				NT.setTypeface(null, Typeface.NORMAL);
		}

		if(null != TT)
		{
			// A non-zero TODAY puts TS in the time field and blanks the date field; otherwise the
			// time field shows DS and the date field shows TS.
			if(0!=vm.TODAY)
				TT.setText(vm.TS);
			else
				TT.setText(vm.DS);
			TT.setTextColor(color);
			if(2 == status)
			{
				TT.setTypeface(null, Typeface.BOLD);
			}
			else
				TT.setTypeface(null, Typeface.NORMAL);
		}
		
		if(null != DT)
		{
			if(0!=vm.TODAY)
				DT.setText("");
			else
				DT.setText(vm.TS);
			DT.setTextColor(color);
			if(2 == status)
			{
				DT.setTypeface(null, Typeface.BOLD);
			}
			else
				DT.setTypeface(null, Typeface.NORMAL);
		}

		if(null != VT)
		{
			if(vm.VTT.length() > 0)
			{
				VT.setVisibility(View.VISIBLE);
				VT.setText(vm.VTT);
				VT.setTextColor(color);
				if(2 == status)
				{
					VT.setTypeface(null, Typeface.BOLD);
				}
				else
					VT.setTypeface(null, Typeface.NORMAL);
			}
			else
				VT.setVisibility(View.GONE);
		}
		
		if(null != ST)
		{
			ST.setText(vm.Duration);
			ST.setTextColor(color);
			if(2 == status)
			{
				ST.setTypeface(null, Typeface.BOLD);
			}
			else
				ST.setTypeface(null, Typeface.NORMAL);
		}
		
		if(null != TO)
		{
			TO.setText(vm.CalledNumFormatted);
			TO.setTextColor(color);
			if(2 == status)
			{
				TO.setTypeface(null, Typeface.BOLD);
			}
			else
				TO.setTypeface(null, Typeface.NORMAL);
		}
		
	}
	
    private TextView ABtv;
	/**
	 * Toggles the title background as a pending change like the others.
	 */
	private final View.OnClickListener abtvclick = new View.OnClickListener()  {
		@Override
		public void onClick(final View v) {
			title=!title;
			updateviews();
		}
	};
	
	private final CompoundButton.OnCheckedChangeListener checkboxclick = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(final CompoundButton checkbuton, final boolean isChecked) {
    		// Only a check changes SelView; after an uncheck the redraw checks the selected row
    		// again.
    		if(isChecked)
    		{
    			SelView=(Integer)checkbuton.getTag();
    		}
    		updateviews();
		}
	};

	/**
	 * Back goes through checkChanges instead of closing directly; other keys return false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  	boolean ret=false;

	  	switch(keyCode)
	  	{
	  	
	  	case KeyEvent.KEYCODE_BACK:
 			checkChanges();
	  		ret=true;
	  		break;
	  	}
	  	return ret;
	}
	
	void customcolor()
	{
		// Seeds the picker with the current custom color; the choice arrives through clr.
		ColorSelector ccs=new ColorSelector(this, customClr,clr);
		ccs.show();
	}
  
    ColorSelector.OnColorSelectedListener clr = new ColorSelector.OnColorSelectedListener() {
        @Override
        public void onColorSelected(final int color) {
        	try {
        		customClr=color;
            	NewColor=99;
            	updateviews();
        	} catch (final Exception e) {
            }
        }
    };

	void custombgcolor()
	{
		ColorSelector ccs=new ColorSelector(this, customBG,bgclr);
		ccs.show();
	}
  
    ColorSelector.OnColorSelectedListener bgclr = new ColorSelector.OnColorSelectedListener() {
        @Override
        public void onColorSelected(final int color) {
        	try {
        		customBG=color;
            	updateviews();
        	} catch (final Exception e) {
            }
        }
    };

}
