/*
 * Stand-in for com.chauthai.swipereveallayout (not served by the registries reachable here): keeps
 * the open or closed state of each row id across view recycling, and with setOpenOnlyOne closes
 * the other rows when one opens.
 */
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ViewBinderHelper {

    private final Set<String> openIds = new HashSet<>();
    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private boolean openOnlyOne;

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    /**
     * Ties a (possibly recycled) row layout to the row id and restores that id's state on it.
     */
    public void bind(SwipeRevealLayout layout, String id) {
        layouts.values().remove(layout);
        layouts.put(id, layout);
        layout.binder = this;
        layout.key = id;
        layout.setOpen(openIds.contains(id));
    }

    void onStateChanged(SwipeRevealLayout layout, boolean open) {
        if (!open) {
            openIds.remove(layout.key);
            return;
        }
        if (openOnlyOne) {
            for (String id : openIds) {
                SwipeRevealLayout other = layouts.get(id);
                if (other != null && other != layout)
                    other.setOpen(false);
            }
            openIds.clear();
        }
        openIds.add(layout.key);
    }
}
