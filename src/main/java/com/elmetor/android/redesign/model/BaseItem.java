/*
 * Plain data holder with public string fields plus two nested holders, Companion and Links. The
 * BaseItem instances held in LockerData's applications array use this shape. Each class's toString
 * prints its fields in declaration order, nesting the nested holders' toString output.
 * fromPebbleBundleFile builds a partial item from a bundle file's app info, leaving every other
 * field null.
 */
package com.elmetor.android.redesign.model;

import com.elmetor.android.model.PebbleBundleFile;

public class BaseItem {

	public String id;
	public String release_id;
	public String title;
	public String uuid;
	public String icon_image;
	public String list_image;
	public String type;
	public String pbw_file;
	public String href;
	public String author;
	public String description;
    public String locker_image;
    public String preview_image;
    public String screenshot_image;
    /**
     * hasCompanionApp tests only whether this object is present, so an empty Companion whose
     * fields are all null still counts as a companion app.
     */
    public Companion android_companion;
    public String developer_id;
    public String versionMajor;
    public String versionMinor;
    public String version;

    public Links links;

    public static class Companion {
        public String id;
        public String name;
        public String icon;
        public String url;

        public String toString()  {
            StringBuilder builder  = new StringBuilder();
            builder.append("{ id:").append(id);
            builder.append(", name:").append(name);
            builder.append(", icon:").append(icon);
            builder.append(", url:").append(url);
            builder.append(" }");
            return builder.toString();
        }

    }

    public static class Links {
	    public String add;
	    public String remove;

        public String toString()  {
            StringBuilder builder  = new StringBuilder();
            builder.append("{ add:").append(add);
            builder.append(", remove:").append(remove);
            builder.append(" }");
            return builder.toString();
        }
    }

    /**
     * Returns true for any non-null android_companion, whatever its fields contain.
     */
    public boolean hasCompanionApp() { return android_companion != null ? true : false; }

    public String toString() {
        StringBuilder builder  = new StringBuilder();
        builder.append("{ id:").append(id);
        builder.append(", release_id:").append(release_id);
        builder.append(", title:").append(title);
        builder.append(", uuid:").append(uuid);
        builder.append(", icon_image:").append(icon_image);
        builder.append(", list_image:").append(list_image);
        builder.append(", type:").append(type);
        builder.append(", pbw_file:").append(pbw_file);
        builder.append(", href:").append(href);
        builder.append(", author:").append(author);
        builder.append(", description:").append(description);
        builder.append(", locker_image:").append(locker_image);
        builder.append(", preview_image:").append(preview_image);
        builder.append(", screenshot_image:").append(screenshot_image);
        builder.append(", android_companion:").append(android_companion);
        builder.append(", developer_id:").append(developer_id);
        // The labels here are version_major and version_minor, not the Java field names
        // versionMajor and versionMinor.
        builder.append(", version_major:").append(versionMajor);
        builder.append(", version_minor:").append(versionMinor);
        builder.append(", version:").append(version);
        builder.append(", links:").append(links);
        builder.append(" }");
        return builder.toString();
    }

    /**
     * Fills only uuid, title, author and version from the bundle's app info; id, links, images and
     * all other fields stay null. A null pbfile throws NullPointerException on the first call.
     * getAppInfoJson is called once per field rather than cached in a local.
     */
    public static BaseItem fromPebbleBundleFile(PebbleBundleFile pbfile) {
        BaseItem  baseItem = new BaseItem();
        baseItem.uuid = pbfile.getAppInfoJson().getUuidString();
        baseItem.title = pbfile.getAppInfoJson().getUiNameString();
        baseItem.author = pbfile.getAppInfoJson().CompanyName;
        baseItem.version = pbfile.getAppInfoJson().getUiVersionString();
        return baseItem;
    }
}
