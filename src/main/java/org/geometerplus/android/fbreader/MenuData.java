/*
 * Builds the fixed list of main-menu entries that the reader API exposes. Each entry is a leaf
 * naming an action id, with an optional icon, and one group holds the screen orientation choices.
 * getMenuItems creates the list lazily under the class lock, then freezes it, so every caller gets
 * the same read-only list. The order of the addItem calls is the order of the returned list.
 */
package org.geometerplus.android.fbreader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.geometerplus.android.fbreader.api.ApiMenuItem;
import org.geometerplus.android.fbreader.api.ApiMenuItem.ApiMenuGroup;
import org.geometerplus.android.fbreader.api.ApiMenuItem.ApiMenuLeaf;
import org.geometerplus.zlibrary.core.library.ZLibrary;
import org.geometerplus.zlibrary.ui.android.R;

public abstract class MenuData {
        /**
         * Null until the first getMenuItems call, and an unmodifiable list from then on.
         */
        private static List<ApiMenuItem> items = null;

        /**
         * Works only while the list is being built, because once it is frozen add throws
         * UnsupportedOperationException.
         */
        private static void addItem(ApiMenuItem item) {
                items.add(item);
        }

        /**
         * Synchronized so that two threads arriving first cannot both build and assign the list.
         */
        public static synchronized List<ApiMenuItem> getMenuItems() {
                if (items == null) {
                        items = new ArrayList<ApiMenuItem>();

                          addItem(new ApiMenuLeaf("library", R.drawable.ic_menu_library));

                          addItem(new ApiMenuLeaf("networkLibrary", R.drawable.ic_menu_networklibrary));

                          addItem(new ApiMenuLeaf("toc", R.drawable.ic_menu_toc));
                        addItem(new ApiMenuLeaf("bookmarks", R.drawable.ic_menu_bookmarks));
                 

                          addItem(new ApiMenuLeaf("night", R.drawable.ic_menu_night));
                          addItem(new ApiMenuLeaf("day", R.drawable.ic_menu_day));

                        addItem(new ApiMenuLeaf("search", R.drawable.ic_menu_search));

                        addItem(new ApiMenuLeaf("shareBook"));

                         addItem(new ApiMenuLeaf("preferences"));

                        addItem(new ApiMenuLeaf("bookInfo"));
        

                          // The orientation choices sit under one group entry rather than as
                          // top-level leaves, and four of them are always present.
                          final ApiMenuGroup group =
                                new ApiMenuGroup("screenOrientation");
                          group.Children.add(
                                new ApiMenuLeaf("screenOrientationSystem")
                        );
                        group.Children.add(
                                new ApiMenuLeaf("screenOrientationSensor")
                        );
                        group.Children.add(
                                new ApiMenuLeaf("screenOrientationPortrait")
                        );
                        group.Children.add(
                                new ApiMenuLeaf("screenOrientationLandscape")
                        );
                // The two reverse orientations are added only when the library reports support for
                // all orientations, so the group has four or six children.
                if (ZLibrary.instance().supportsAllOrientations()) {
                          group.Children.add(
                                new ApiMenuLeaf("screenOrientationReversePortrait")
                        );
                          group.Children.add(
                                new ApiMenuLeaf("screenOrientationReverseLandscape")
                        );
                }
                        addItem(group);
                        
                        addItem(new ApiMenuLeaf("increaseFont"));
                        addItem(new ApiMenuLeaf("decreaseFont"));
                 

                        addItem(new ApiMenuLeaf("navigate"));

                        addItem(new ApiMenuLeaf("plugins"));

                        addItem(new ApiMenuLeaf("help"));

                        addItem(new ApiMenuLeaf("openStartScreen"));

                        // Callers cannot alter the shared cached list, and the same object is
                        // returned on every later call.
                        items = Collections.unmodifiableList(items);
                }
                return items;
        }
}
