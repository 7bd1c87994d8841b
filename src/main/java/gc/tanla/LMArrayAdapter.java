package gc.tanla;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of the menu's list and grid: each MenuObject's text, under its image when it has one.
 */
public class LMArrayAdapter extends ArrayAdapter<MenuObject> {

	public LMArrayAdapter(Context context, MenuObject[] items) {
		super(context, android.R.layout.simple_list_item_1, items);
	}

	@Override
	public View getView(int iPos, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(iPos, convertView, parent);
		MenuObject item = getItem(iPos);
		row.setCompoundDrawablesWithIntrinsicBounds(null, item.imDisplayImage == null ? null : new BitmapDrawable(getContext().getResources(), item.imDisplayImage), null, null);
		return row;
	}
}
