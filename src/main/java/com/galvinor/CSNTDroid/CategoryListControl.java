/*
 * Vertical container, inflated from category_list_control, that holds CategoryItemControl rows and
 * a row of Mark all and Unmark all buttons. addCategory appends rows, and getSelectedCategories
 * returns the ids of the checked rows as a comma-joined string. The buttons set each row's
 * checkbox directly, which also updates that row's background through its own listener.
 */
package com.galvinor.CSNTDroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

//Control listing the categories to choose from
public class CategoryListControl extends LinearLayout
{
  /**
   * Kept so addCategory can create new rows with it after construction.
   */
  protected Context context;

  public CategoryListControl(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.context = context;

    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (layoutInflater != null)
    {
      layoutInflater.inflate(R.layout.category_list_control, this);
    }

    this.listLayout = (LinearLayout) this.findViewById(R.id.linearLayoutCategoryList);
    this.linearLayoutButtons = (LinearLayout) this.findViewById(R.id.linearLayoutButtons);

    Button buttonMarkAll = (Button) this.findViewById(R.id.buttonMarkAll);
    buttonMarkAll.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Every child of listLayout is cast to CategoryItemControl, so adding any other view type
        // there makes these loops throw ClassCastException.
        for (int i = 0; i < listLayout.getChildCount(); i++)
        {
          CategoryItemControl item = (CategoryItemControl) listLayout.getChildAt(i);
          item.chkBox.setChecked(true);
        }
      }
    });

    Button buttonUnmarkAll = (Button) this.findViewById(R.id.buttonUnmarkAll);
    buttonUnmarkAll.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        for (int i = 0; i < listLayout.getChildCount(); i++)
        {
          CategoryItemControl item = (CategoryItemControl) listLayout.getChildAt(i);
          item.chkBox.setChecked(false);
        }
      }
    });
  }

  protected LinearLayout listLayout;
  protected LinearLayout linearLayoutButtons;

  /**
   * With 0 correct and 0 incorrect the row is created in its selectable checkbox form.
   */
  public void addCategory(int categoryId, String categoryName)
  {
    addCategory(categoryId, categoryName, 0, 0);
  }

  public void addCategory(int categoryId, String categoryName, int correct, int incorrect)
  {
    CategoryItemControl categoryItem = new CategoryItemControl(this.context, categoryId, categoryName, correct, incorrect);
    // The row constructor stores the name but does not display it, so the text is set here.
    TextView tw = (TextView) categoryItem.findViewById(R.id.textViewCategoryName);
    tw.setText(categoryName);

    // Rows take the full width of the list and only as much height as their content.
    this.listLayout.addView(categoryItem, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
  }

  /**
   * Hides the button row and removes its space from the layout.
   */
  public void setButtonsInvisible()
  {
    this.linearLayoutButtons.setVisibility(View.GONE);
  }

  /**
   * Example: rows with ids 3, 7 and 9, where 3 and 9 are checked, build "3,9," and return "3,9"
   * after the last comma is cut. With no row checked the result is "", which callers treat as no
   * selection.
   */
  public String getSelectedCategories()
  {
    String retStr = "";
    for (int i = 0; i < this.listLayout.getChildCount(); i++)
    {
      CategoryItemControl item = (CategoryItemControl) this.listLayout.getChildAt(i);
      if (item.isChecked())
      {
        retStr += item.getCategoryId() + ",";
      }
    }

    if (!retStr.equals(""))
      retStr = retStr.substring(0, retStr.length() - 1);

    return retStr;
  }

  /**
   * Builds the same list of checked ids as getSelectedCategories but keeps the trailing comma,
   * e.g. "3,9,"; no checkbox is changed.
   */
  public String checkAllCategories()
  {
    String retStr = "";
    for (int i = 0; i < this.listLayout.getChildCount(); i++)
    {
      CategoryItemControl item = (CategoryItemControl) this.listLayout.getChildAt(i);
      if (item.isChecked())
      {
        retStr += item.getCategoryId() + ",";
      }
    }

    return retStr;
  }
}
