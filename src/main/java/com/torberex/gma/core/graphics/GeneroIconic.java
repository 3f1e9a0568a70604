/*
 * Maps named action and navigation icons to glyphs from the Material Design Iconic font and builds
 * one static table for looking glyphs up by string. Each enum constant wraps a library icon. When
 * the enum class initializes, a static block fills the table, first with every constant under its
 * lowercase name and then with every library icon under its name minus the leading prefix.
 * findIcon answers string lookups from that table, so a caller can name either an enum constant or
 * a library glyph.
 */
package com.torberex.gma.core.graphics;

import com.torberex.gma.core.android.Log;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

import java.util.HashMap;
import java.util.Locale;

/**
 * class for icons managing
 */
public class GeneroIconic {
    /**
     * Several constants share one glyph: DELETE, DELETE2, GARBAGE, CLEAR and ERASER all resolve to
     * gmi_delete, so distinct keys in the table point at the same icon.
     */
    public enum Icon {
        ABOUT(MaterialDesignIconic.Icon.gmi_info_outline),
        ACCEPT(MaterialDesignIconic.Icon.gmi_check),
        ARRLEFT(MaterialDesignIconic.Icon.gmi_long_arrow_left),
        ARRRIGHT(MaterialDesignIconic.Icon.gmi_long_arrow_right),
        ARRDOWN(MaterialDesignIconic.Icon.gmi_long_arrow_down),
        ARRUP(MaterialDesignIconic.Icon.gmi_long_arrow_up),
        ATTENTION(MaterialDesignIconic.Icon.gmi_alert_circle),
        BALLOON(MaterialDesignIconic.Icon.gmi_comment),
        BELL(MaterialDesignIconic.Icon.gmi_notifications),
        CALENDAR(MaterialDesignIconic.Icon.gmi_calendar),
        CAMERA(MaterialDesignIconic.Icon.gmi_camera_alt),
        CANCEL(MaterialDesignIconic.Icon.gmi_close),
        CIRCLE(MaterialDesignIconic.Icon.gmi_check_circle),
        DELETE(MaterialDesignIconic.Icon.gmi_delete),
        DELETE2(MaterialDesignIconic.Icon.gmi_delete),
        GARBAGE(MaterialDesignIconic.Icon.gmi_delete),
        FOLDER(MaterialDesignIconic.Icon.gmi_folder),
        DIROPEN(MaterialDesignIconic.Icon.gmi_folder),
        FILTER(MaterialDesignIconic.Icon.gmi_filter_list),
        CLEAR(MaterialDesignIconic.Icon.gmi_delete),
        ERASER(MaterialDesignIconic.Icon.gmi_delete),
        EDIT(MaterialDesignIconic.Icon.gmi_edit),
        EXIT(MaterialDesignIconic.Icon.gmi_close),
        EXIT2(MaterialDesignIconic.Icon.gmi_close_circle),
        FILE(MaterialDesignIconic.Icon.gmi_file),
        FILENEW(MaterialDesignIconic.Icon.gmi_file_add),
        FILE_NEW(MaterialDesignIconic.Icon.gmi_file_add),
        FIRST(MaterialDesignIconic.Icon.gmi_skip_previous),
        LAST(MaterialDesignIconic.Icon.gmi_skip_next),
        FORWIND(MaterialDesignIconic.Icon.gmi_fast_forward),
        REWIND(MaterialDesignIconic.Icon.gmi_fast_rewind),
        NEXT(MaterialDesignIconic.Icon.gmi_long_arrow_right),
        PREV(MaterialDesignIconic.Icon.gmi_long_arrow_left),
        SMILEY(MaterialDesignIconic.Icon.gmi_mood),
        INSERT(MaterialDesignIconic.Icon.gmi_chevron_right),
        APPEND(MaterialDesignIconic.Icon.gmi_plus),
        NEW(MaterialDesignIconic.Icon.gmi_plus),
        UPDATE(MaterialDesignIconic.Icon.gmi_refresh),
        HELP(MaterialDesignIconic.Icon.gmi_help),
        INTERRUPT(MaterialDesignIconic.Icon.gmi_stop),
        PREVIOUS(MaterialDesignIconic.Icon.gmi_arrow_left),
        FIND(MaterialDesignIconic.Icon.gmi_search),
        FINDNEXT(MaterialDesignIconic.Icon.gmi_search_for),
        QUERY(MaterialDesignIconic.Icon.gmi_search),
        EDITCOPY(MaterialDesignIconic.Icon.gmi_copy),
        EDITCUT(MaterialDesignIconic.Icon.gmi_cut),
        EDITPASTE(MaterialDesignIconic.Icon.gmi_paste),
        NEXTFIELD(MaterialDesignIconic.Icon.gmi_arrow_right),
        PREVFIELD(MaterialDesignIconic.Icon.gmi_arrow_left),
        NEXTROW(MaterialDesignIconic.Icon.gmi_long_arrow_right),
        PREVROW(MaterialDesignIconic.Icon.gmi_long_arrow_left),
        FIRSTROW(MaterialDesignIconic.Icon.gmi_skip_previous),
        LASTROW(MaterialDesignIconic.Icon.gmi_skip_next),
        NEXTPAGE(MaterialDesignIconic.Icon.gmi_arrow_right),
        PREVPAGE(MaterialDesignIconic.Icon.gmi_arrow_left),
        NEXTTAB(MaterialDesignIconic.Icon.gmi_long_arrow_right),
        PREVTAB(MaterialDesignIconic.Icon.gmi_long_arrow_left),
        DIALOGTOUCHED(MaterialDesignIconic.Icon.gmi_dialpad),
        GOBEGIN(MaterialDesignIconic.Icon.gmi_skip_previous),
        GOEND(MaterialDesignIconic.Icon.gmi_skip_next),
        GOFORW(MaterialDesignIconic.Icon.gmi_long_arrow_right),
        GOREV(MaterialDesignIconic.Icon.gmi_long_arrow_left),
        COPY(MaterialDesignIconic.Icon.gmi_copy),
        CUT(MaterialDesignIconic.Icon.gmi_cut),
        PASTE(MaterialDesignIconic.Icon.gmi_paste);


        /**
         * Shared lookup table. Its initializer sits above the static block, so the map exists
         * before the block fills it.
         */
        private static HashMap<String, IIcon> ICONS = new HashMap<String, IIcon>();

        private final IIcon mIcon;

        static {
            // Add all our custom icons in the HashMap
            for (Icon generoIcon : Icon.values()) {
                // Enum constants are constructed before the static block runs, so getIcon already
                // returns the glyph the constructor assigned.
                IIcon icon = generoIcon.getIcon();
                // Lowercasing with Locale.US keeps keys stable under locales with special casing.
                // In Turkish, for example, "EDIT" would otherwise become a dotless-i key and never
                // match "edit".
                ICONS.put(generoIcon.name().toLowerCase(Locale.US), icon);
            }
            // Add material-design-iconic icons
            for (MaterialDesignIconic.Icon icon : MaterialDesignIconic.Icon.values()) {
                // Library entries go in second, so a library key equal to a lowercase constant
                // name replaces that constant's entry. The substring drops as many leading
                // characters as "gmi-" has, so "gmi-check" becomes "check".
                ICONS.put(icon.getName().substring("gmi-".length()), icon);
            }
        }

        Icon(IIcon icon) {
            mIcon = icon;
        }

        public IIcon getIcon() {
            return mIcon;
        }

        /**
         * The lookup is exact and case-sensitive: "accept" finds the ACCEPT glyph but "Accept"
         * does not. Any name absent from the table returns null, so callers must handle a missing
         * icon.
         */
        public static IIcon findIcon(String name) {
            Log.v("public IIcon findIcon(name='", name, "')");
            return ICONS.get(name);
        }
    }
}
