/*
 * Builds a location's view, possibly reusing a disposed one.
 */
package cc.catalysts.eeuro.android.view.ar;

import android.view.View;

public interface ARViewAdapter {
	View generateView(ARLocation location, View convertView);

}
