/*
 * One row of the category list, inflated from category_item_control. When the category has
 * recorded results (correct plus incorrect above 0), it hides the checkbox and shows one red
 * bullet for each incorrect answer followed by one green bullet for each correct one. Otherwise it
 * shows the checkbox, lets a tap anywhere on the row toggle it, and changes the side strip's
 * background whenever the checked state changes. CategoryListControl reads categoryId and
 * isChecked to collect the selection.
 */
package com.galvinor.CSNTDroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

//Control standing i the list with categories
public class CategoryItemControl extends LinearLayout
{
	protected CheckBox chkBox;
	protected TextView textViewCatName;
	protected int categoryId;
	protected String categoryName;
	protected LinearLayout verticalLineLay;
	protected LinearLayout linearLayoutResultsBullets;
	
	/**
	 * Layout-inflation constructor: it inflates nothing, so chkBox and the other view fields stay
	 * null.
	 */
	public CategoryItemControl(Context context,  AttributeSet attrs) {
        super(context, attrs); 
    }
	
	public CategoryItemControl(final Context context, int categoryID, String categoryName, int correct, int incorrect)
	{
		super(context);
		this.categoryId = categoryID;
		this.categoryName = categoryName;
	    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	    // If no inflater is returned, nothing is inflated and the findViewById calls below return
	    // null.
	    if (layoutInflater != null)
	    	layoutInflater.inflate(R.layout.category_item_control, this);
	    
	    //Initialize inner controls
	    this.chkBox = (CheckBox)this.findViewById(R.id.checkBoxCategorySelected);
	    this.textViewCatName = (TextView)this.findViewById(R.id.textViewCategoryName);
	    this.verticalLineLay = (LinearLayout) findViewById(R.id.verticalLineLay);
	    this.linearLayoutResultsBullets = (LinearLayout) findViewById(R.id.linearLayoutResultsBullets);
	    int total = correct + incorrect;
	    // Example: correct 2 and incorrect 1 give a red, green, green bullet row with the checkbox
	    // gone, and no click or checked-change listener is attached.
	    if(total>0){
	    	linearLayoutResultsBullets.setVisibility(View.VISIBLE);
	    	chkBox.setVisibility(View.GONE);
  	    	for(int i=0;i<incorrect;i++){
	    		ImageView img = new ImageView(context);
	    		img.setImageResource(R.drawable.bullet_red);
	    		linearLayoutResultsBullets.addView(img);
	    	}
  	    	
	    	for(int c=0;c<correct;c++){
	    		ImageView img = new ImageView(context);
	    		img.setImageResource(R.drawable.bullet_green);
	    		linearLayoutResultsBullets.addView(img);
	    	}
	    }else{
	    	chkBox.setVisibility(View.VISIBLE);
	    	linearLayoutResultsBullets.setVisibility(View.GONE);
	    	// A tap on the row toggles the checkbox, and the checked-change listener below then
	    	// updates the strip background.
	    	this.setOnClickListener(new OnClickListener()
		    {
				@Override
				public void onClick(View v) {
					if(chkBox.isChecked()){
						chkBox.setChecked(false);
					}else{
						chkBox.setChecked(true);
					}
				}
		    });
	    	
	    	
	    	// Also fires when other code calls setChecked, as the Mark all and Unmark all buttons
	    	// do, so the strip always follows the checkbox state.
	    	this.chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		      {
		          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		          {
		        	  if(!isChecked)
		        		  verticalLineLay.setBackgroundResource(R.drawable.category_default);
		        	  else
		        		  verticalLineLay.setBackgroundResource(R.drawable.category_checked);
		          }
		      });
	    }
	}
	
	public int getCategoryId()	{ return this.categoryId; }
	
	public boolean isChecked(){
		return chkBox.isChecked();
	}
}
