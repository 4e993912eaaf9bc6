/*
 * RecyclerView decoration for a linear list that adds a divider before an item only when the
 * item's ViewHolder implements DividableItem and asks for one. getItemOffsets reserves the space,
 * and adds an extra edge offset before the first counted item and after the last. onDraw paints
 * the divider into that space, directly before the child. Position 0 never gets a divider.
 */
package com.mivorio.dev628627.app696305;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration
{
  /**
   * Implemented by ViewHolders that decide for themselves whether a divider goes before them.
   */
  public static interface DividableItem
  {
    public boolean shouldDivide();
  }

  /**
   * Never assigned, so it stays false, and holders that don't implement DividableItem get no
   * divider.
   */
  private boolean defaultVisible;
	private Drawable divider;
  /**
   * Leading and trailing spacing added along the list axis, equal to dividerPadding.
   */
  private int edgeOffset;
  private int orientation;
  private int dividerPadding;
  /**
   * When true, the leading edge offset goes to position 1 instead of position 0.
   */
  private boolean skipFirst;

  /**
   * Reads the theme's listDivider drawable and throws IllegalArgumentException for any orientation
   * other than HORIZONTAL or VERTICAL.
   */
  public SelectiveDividerItemDecoration(final Context context, final AttributeSet attrs, final int orientation)
  {
    TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
    divider = a.getDrawable(0);
    a.recycle();
    if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL)
    {
      throw new IllegalArgumentException("invalid orientation");
    }
    this.orientation = orientation;

    skipFirst = true;
    dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
    edgeOffset = dividerPadding;
  }

  private boolean isDividerVisible(final View itemView, final RecyclerView parent)
  {
    final RecyclerView.ViewHolder vh = parent.getChildViewHolder(itemView);
    final boolean visible;
    if (vh instanceof DividableItem)
    {
      visible = ((DividableItem)vh).shouldDivide();
    }
    else
    {
      visible = defaultVisible;
    }
    return (visible);
  }

  @Override
  public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state)
  {
    // leftOffset and rightOffset mean the leading and trailing side along the orientation: top and
    // bottom when vertical.
    int position = parent.getChildLayoutPosition(view);
    int itemCount = parent.getAdapter().getItemCount();

    final int leftOffset;
    final int rightOffset;
    // In a two-item list, position 1 matches this first branch, so it gets the leading offset but
    // not the trailing one.
    if (position == (skipFirst ? 1 : 0))
    {
      leftOffset = edgeOffset;
      rightOffset = 0;
    }
    else if (position == parent.getAdapter().getItemCount() - 1)
    {
      leftOffset = 0;
      rightOffset = edgeOffset;
    }
    else
    {
      leftOffset = 0;
      rightOffset = 0;
    }

    // Example with padding 16 and a divider 1 high, vertical: a middle item with a divider gets a
    // top offset of 16+1 = 17. Position 1 with a divider gets 16+1+16 = 33.
    if (position > 0 && isDividerVisible(view, parent))
    {
      if (orientation == LinearLayoutManager.VERTICAL)
      {
        outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
        outRect.set(0, dividerPadding + divider.getIntrinsicHeight() + leftOffset, 0, rightOffset);
      }
      else
      {
        outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
        outRect.set(dividerPadding + divider.getIntrinsicWidth() + leftOffset, 0, rightOffset, 0);
      }
    }
    else
    {
      if (orientation == LinearLayoutManager.VERTICAL)
      {
        // No divider: only the edge offsets apply, which are 0 for middle items.
        outRect.set(0, leftOffset, 0, rightOffset);
      }
      else
      {
        outRect.set(leftOffset, 0, rightOffset, 0);
      }
    }
  }

  @Override
  public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state)
  {
    // Uses the same position and visibility test as getItemOffsets, so dividers are drawn only in
    // space that was reserved for them.
    if (orientation == LinearLayoutManager.VERTICAL)
    {
      final int left = parent.getPaddingLeft();
      final int right = parent.getWidth() - parent.getPaddingRight();
      final int childCount = parent.getChildCount();
      final int height = divider.getIntrinsicHeight();
      // Each divider is drawn above its child, so the child at position 0 is skipped. This checks
      // the position, not the child index.
      for (int i = 0; i < childCount; ++i)
      {
        final View child = parent.getChildAt(i);
        // Each divider is drawn just above its child, outside the child's top margin, so the
        // dividerPadding and edge offset lie above the divider.
        if (parent.getChildLayoutPosition(child) > 0 && isDividerVisible(child, parent))
        {
          final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
          // Adding 0.5 before the cast rounds a positive translation to the nearest pixel, so the
          // divider follows animated items.
          final int translationY = (int) (child.getTranslationY() + 0.5f);
          final int top = child.getTop() - params.topMargin - height + translationY;
          divider.setBounds(left, top, right, top + height);
          divider.draw(c);
        }
      }
    }
    else
    {
      final int top = parent.getPaddingTop();
      final int bottom = parent.getHeight() - parent.getPaddingBottom();
      final int childCount = parent.getChildCount();
      final int width = divider.getIntrinsicWidth();
      for (int i = 0; i < childCount; ++i)
      {
        final View child = parent.getChildAt(i);
        if (parent.getChildLayoutPosition(child) > 0 && isDividerVisible(child, parent))
        {
          final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
          final int translationX = (int) (child.getTranslationX() + 0.5f);
          // The vertical dividers sit just left of each child's left margin, across the parent's
          // height inside its padding.
          final int left = child.getLeft() - params.leftMargin - width + translationX;
          divider.setBounds(left, top, left + width, bottom);
          divider.draw(c);
        }
      }
    }
  }
}
