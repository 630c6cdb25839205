/*
 * Shows dismissible highlight badges over views and forwards taps on them to the highlighted
 * control. Items come from three maps keyed by activity class name or caller tag. attachToActivity
 * creates, moves or removes ImageView badges in RelativeLayout parents on each layout pass, while
 * the bind methods show or hide badge views in list rows. Each badge carries its HighlightItem and
 * key as view tags, which onClick reads to click the real target and then dismiss equal items
 * through removeHighlight.
 */
package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixlevia.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HighlightManager implements View.OnClickListener {
    /**
     * Eagerly created single instance; every badge shares it as click listener, so the tags read
     * in onClick are what tell badges apart.
     */
    private static final HighlightManager instance = new HighlightManager();

    /**
     * Keyed by Activity simple class name; a missing key makes attachToActivity return without
     * registering a listener.
     */
    private Map<String, ArrayList<HighlightItem>> activityHighlights = new HashMap<>();
    private Map<String, ArrayList<HighlightItem>> viewHighlights = new HashMap<>();
    private Map<String, ArrayList<HighlightItem>> listHighlights = new HashMap<>();

    private HighlightManager() {
    }

    /**
     * Stores the fresh id on the item before adding the badge so later layout passes find it with
     * findViewById, and tags it with the item and key that onClick reads back.
     */
    private View addHighlightView(Context context, View parent, RelativeLayout.LayoutParams lp, HighlightItem item, String tagClassName) {
        int id = IdGenerator.getInstance().nextId();
        item.setViewId(id);
        ImageView imageView = new ImageView(context);
        imageView.setId(id);
        imageView.setTag(R.id.highlight_tag, item);
        imageView.setTag(R.id.highlight_tag_classname, tagClassName);
        imageView.setOnClickListener(this);
        imageView.setImageResource(R.drawable.ic_new_category);
        imageView.setLayoutParams(lp);

        RelativeLayout relativeLayout = (RelativeLayout) parent;

        // The badge is appended, except that when the parent holds a stub_help view it goes one
        // slot earlier, e.g. five children give index 4, so the last child stays drawn above it.
        int index = relativeLayout.getChildCount();
        // check if View is containing stub_help
        View stubView = parent.findViewById(R.id.stub_help);
        if (stubView != null) {
            index--;
        }

        relativeLayout.addView(imageView, index);

        return imageView;

    }

    public static HighlightManager getInstance() {
        return instance;
    }

    /**
     * With no badge yet, one is added at the target's size and no translation; later passes move
     * it to the target's screen x and its screen y minus half its height, e.g. a 60 px target at
     * (120, 400) gives (120, 370).
     */
    private void positionHighlight(View parent, View view, HighlightItem item, String tagClassName) {
        RelativeLayout.LayoutParams layoutParams;
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);

        View v = parent.findViewById(item.getViewId());
        if (v == null) {
            layoutParams = new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight());
            addHighlightView(parent.getContext(), parent, layoutParams, item, tagClassName);
        } else {
            int x = xy[0];
            int y = xy[1] - view.getHeight() / 2;
            if (v.getTranslationX() != x || v.getTranslationY() != y) {
                v.setTranslationX(x);
                v.setTranslationY(y);
            }
        }
    }

    /**
     * Dismisses the first item equal to the given one in each of the three maps under the same
     * key; equality ignores viewId, so a separate but equal instance is dismissed as well.
     */
    private void removeHighlight(String tag, HighlightItem item) {
        ArrayList<HighlightItem> items = viewHighlights.get(tag);
        if (items != null) {
            for (HighlightItem i : items) {
                if (i.equals(item)) {
                    i.dismiss();
                    break;
                }
            }
        }

        items = activityHighlights.get(tag);
        if (items != null) {
            for (HighlightItem i : items) {
                if (i.equals(item)) {
                    i.dismiss();
                    break;
                }
            }
        }

        items = listHighlights.get(tag);
        if (items != null) {
            for (HighlightItem i : items) {
                if (i.equals(item)) {
                    i.dismiss();
                    break;
                }
            }
        }
    }

    public void attachToActivity(final Activity activity) {
        final String tagClassName = activity.getClass().getSimpleName();
        final ArrayList<HighlightItem> items = activityHighlights.get(tagClassName);
        if (items == null) {
            return;
        }

        final View rootView = activity.findViewById(android.R.id.content);
        // Runs on every global layout of the content view and re-checks every item, which is how
        // badges follow targets that move, appear or disappear.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                for (HighlightItem item : items) {
                    if (!item.isEnabled()) {
                        continue;
                    }

                    View parent = activity.findViewById(item.getParentId());
                    if (!(parent instanceof RelativeLayout)) continue;

                    View target = activity.findViewById(item.getContainerId());
                    if (target == null || target.getVisibility() != View.VISIBLE) {
                        // container is hidden: remove the highlight view if it was added
                        View v = parent.findViewById(item.getViewId());
                        // findViewById may return null or another view with the same id deeper in
                        // the subtree, so the parent's direct children are scanned from last to
                        // first for the badge id.
                        if (!(v instanceof ImageView)) {
                            RelativeLayout layout = (RelativeLayout) parent;
                            for (int i = layout.getChildCount() - 1; i >= 0; i--) {
                                View child = layout.getChildAt(i);
                                if (child != null && child.getId() == item.getViewId()) {
                                    v = child;
                                    break;
                                }
                            }
                        }

                        // Only a view tagged with an equal item is removed, so an unrelated view
                        // sharing the id is left alone.
                        if (v != null && item.equals((HighlightItem) v.getTag(R.id.highlight_tag))) {
                            // Resetting viewId to -1 means the next pass with a visible container
                            // finds no badge and creates a new one through positionHighlight.
                            item.setViewId(-1);
                            ((RelativeLayout) parent).removeView(v);
                        }
                        continue;
                    }

                    target = target.findViewById(item.getTargetId());
                    // Targets that are absent, selected or not yet measured (zero width) are
                    // skipped this pass, leaving any existing badge where it was.
                    if (target == null || target.isSelected() || target.getWidth() == 0) {
                        continue;
                    }

                    positionHighlight(parent, target, item, tagClassName);
                }
            }
        });
    }

    public void bindHighlight(View view, String tag, int id, int position) {
        bindHighlightAt(view, tag, id, 0, position);
    }

    public void bindHighlightAt(View view, String tag, int id, int index, int position) {
        HighlightItem item = null;
        ArrayList<HighlightItem> items = viewHighlights.get(tag);
        if (items != null) {
            for (HighlightItem i : items) {
                // The loop stops at the first enabled, not yet highlighted item for this target
                // id, and uses it only when its index is 0 or equals the requested one; e.g. an
                // item with index 2 bound at index 1 hides the view even if a later item would
                // fit.
                if (i.getTargetId() == id && i.isEnabled() && !i.isHighlighted()) {
                    // only the first matching item is considered
                    if (i.getIndex() == 0 || i.getIndex() == index) {
                        item = i;
                    }
                    break;
                }
            }
        }

        if (item != null) {
            // These tags are what onClick needs: the item, the key for removeHighlight, and the
            // adapter position.
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(this);
            view.setTag(R.id.highlight_tag, item);
            view.setTag(R.id.highlight_tag_classname, tag);
            view.setTag(R.id.highlight_tag_position, position);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public void bindHiddenHighlight(View view, String tag, int id, int position) {
        HighlightItem item = null;
        ArrayList<HighlightItem> items = viewHighlights.get(tag);
        if (items != null) {
            for (HighlightItem i : items) {
                if (i.getTargetId() == id && i.isEnabled() && i.isHighlighted()) {
                    item = i;
                    break;
                }
            }
        }

        if (item != null) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(this);
            view.setTag(R.id.highlight_tag, item);
            view.setTag(R.id.highlight_tag_classname, tag);
            view.setTag(R.id.highlight_tag_position, position);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        HighlightItem info = (HighlightItem) view.getTag(R.id.highlight_tag);
        if (info != null) {
            ViewParent parent = view.getParent();
            // A parentId of 0 marks a badge inside a list row: ancestors are walked up to the
            // first AdapterView or RecyclerView, and the tap is replayed on the row at the stored
            // position.
            if (info.getParentId() == 0) {
                while (parent != null) {
                    if (parent instanceof AdapterView) {
                        int position = (Integer) view.getTag(R.id.highlight_tag_position);
                        AdapterView adapterView = (AdapterView) parent;
                        // A fresh row view from the adapter stands in as the clicked view for
                        // performItemClick; the adapter must be a BaseAdapter for the following
                        // notify call.
                        View v = adapterView.getAdapter().getView(position, null, adapterView);
                        if (v != null) {
                            adapterView.performItemClick(v, position, adapterView.getAdapter().getItemId(position));
                            ((BaseAdapter) adapterView.getAdapter()).notifyDataSetChanged();
                        }
                        break;
                    } else if (parent instanceof RecyclerView) {
                        int position = (Integer) view.getTag(R.id.highlight_tag_position);
                        RecyclerView recyclerView = (RecyclerView) parent;
                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                        if (holder != null && holder.itemView != null) {
                            boolean isClickHandled = false;
                            if (holder.itemView instanceof ViewGroup) {
                                ViewGroup itemView = (ViewGroup) holder.itemView;
                                // The row's second-to-last child is clicked first; if it does not
                                // handle the click, or the row is not a ViewGroup, the whole row
                                // is clicked instead.
                                View v = itemView.getChildAt(itemView.getChildCount() - 2);
                                if (v != null) {
                                    isClickHandled = v.performClick();
                                }
                            }

                            if (!isClickHandled) {
                                holder.itemView.performClick();
                            }

                            recyclerView.getAdapter().notifyItemChanged(position);
                        }
                        break;
                    }

                    parent = parent.getParent();
                }
                // Without a list ancestor the tap is ignored and the item is not dismissed.
                if (parent == null) {
                    return;
                }
            } else {
                if (!(parent instanceof ViewGroup)) {
                    return;
                }
                // The badge is removed from its parent before the target found under that same
                // parent is clicked.
                ViewGroup vg = (ViewGroup) parent;
                vg.removeView(view);
                View v = vg.findViewById(info.getTargetId());
                v.performClick();
            }
            removeHighlight((String) view.getTag(R.id.highlight_tag_classname), info);
        }
    }
}
