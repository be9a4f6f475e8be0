/*
 * Configures the shared category screen for decades. It builds the start and end labels for eight
 * decade buttons, gives them to the parent through setParamters before the parent's onCreate runs,
 * and labels the chosen session with the start of the selected decade.
 */
package com.teltano.esouvenirs.activities;

import android.os.Bundle;
import android.util.SparseArray;

import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.model.Category;

public class DecadeActivity extends CategoryActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		lastActivity = "Decade";

		int[] categoryIds= new int[]{R.id.decade1_btn,
				R.id.decade2_btn, 
				R.id.decade3_btn, 
				R.id.decade4_btn, 
				R.id.decade5_btn, 
				R.id.decade6_btn, 
				R.id. decade7_btn,
				R.id.decade8_btn};
		
        // There are nine labels for eight buttons because each button's end is the next decade's
        // start; for example, i=7 gives Category(d_2000, d_2010).
        String [] categoryTexts= new String[9];
        categoryTexts[0]= getString(R.string.d_1930);
        categoryTexts[1]= getString(R.string.d_1940);
        categoryTexts[2]= getString(R.string.d_1950);
        categoryTexts[3]= getString(R.string.d_1960);
        categoryTexts[4]= getString(R.string.d_1970);
        categoryTexts[5]= getString(R.string.d_1980);
        categoryTexts[6]= getString(R.string.d_1990);
        categoryTexts[7]= getString(R.string.d_2000);
        categoryTexts[8]= getString(R.string.d_2010);

        SparseArray<Category> categoryArray= new SparseArray<>();

        // each decade runs from its own start to the next decade's start
        for (int i= 0; i<8; i++)
            categoryArray.put(categoryIds[i],
                         new Category(categoryTexts[i], categoryTexts[i+1]));
        
		setParamters(R.string.decade_choice, R.layout.decade, categoryArray, categoryIds);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void setSessionType(int rank)
	{
		// rank is an index into categoryIds, from 0 to 7; the label uses the text before the first
		// '-' of that decade's start.
		Category category= categoryArray.get(categoryIds[rank]);

		ChoiceActivity.typeSession= getString(R.string.byDecade) + " (" + category.getStart().split("-")[0] + ")";
	}
}
