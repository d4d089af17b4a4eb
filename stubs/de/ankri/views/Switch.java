// Stand-in for the de.ankri Switch widget, which no package registry serves: the platform's Switch
// under the name the layout and MainActivity use.
package de.ankri.views;

import android.content.Context;
import android.util.AttributeSet;

public class Switch extends android.widget.Switch {
	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
