/*
 * TextView that always reports itself focused and ignores focus loss, so behaviour that depends on
 * focus, such as a marquee, keeps running without real focus.
 */
package com.mivorio.dev628627.app696305;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
	public ScrollingTextView(Context context)
	{
		super(context);
	}

	public ScrollingTextView(final Context context, final AttributeSet attrs)
  {
		super(context, attrs);
	}

	public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

  @Override
	public boolean isFocused()
  {
		return true;
	}

  @Override
	protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect)
  {
		// Losing focus is not passed to TextView, so the state it keeps for a focused view is left
		// unchanged.
		if (focused)
    {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

  @Override
	public void onWindowFocusChanged(final boolean focused)
  {
		// Losing window focus is likewise swallowed, and only gaining it is forwarded.
		if (focused)
    {
			super.onWindowFocusChanged(focused);
		}
	}
}
