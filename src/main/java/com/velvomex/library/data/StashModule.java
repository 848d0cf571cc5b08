/*
 * Describes a loadable module by package name and action, with an optional title, description and
 * icon, and carries it between Android components as a Parcelable. writeToParcel and the private
 * Parcel constructor must keep the same field order.
 */
package com.velvomex.library.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class that defines all properties of a StashModule
 */
public class StashModule implements Parcelable {
    /** Package Name of the module app */
    private String packageName;
    /** Title of the module to load */
    private String title;
    /** Description of the module */
    private String description;
    /** Icon of the module */
    private int icon;
    /** Action of the module */
    private String action;

    /**Base constructor*/
    public StashModule(){

    }

    /**Constructor with package name and action*/
    public StashModule(String packageName, String action){
        // With this constructor title and description stay null and the icon stays 0.
        this.packageName = packageName;
        this.action = action;
    }


    /**Constructor with packageName, action, title, description and icon*/
    public StashModule(String packageName, String action, String title, String description, int icon){
        this.packageName = packageName;
        this.title = title;
        this.action = action;
        this.description = description;
        this.icon = icon;
    }

    /**
     * package name module getter
     * @return String of the package name
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * package name module setter
     * @param packageName String of the package name
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * title module getter
     * @return String of the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * title module setter
     * @param title String of the title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Description module getter
     * @return String of the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Description module setter
     * @param description String of the description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Icon module getter
     * @return int of the icon
     */
    public int getIcon() {
        return icon;
    }

    /**
     * icon module setter
     * @param icon int of the icon
     */
    public void setIcon(int icon) {
        this.icon = icon;
    }

    /**
     * action module getter
     * @return String of the action
     */
    public String getAction() {
        return action;
    }

    /**
     * action module setter
     * @param action String of the action
     */
    public void setAction(String action) {
        this.action = action;
    }


    /*Parcelable implementation*/
    @Override
    public int describeContents() {
        // Only strings and an int are written, so no special content flags apply.
        return 0;
    }

    /**
     * The order is package name, title, description, icon, action; the Parcel constructor reads in
     * exactly this order, so a change on one side needs the same change on the other.
     */
    @Override
    public void writeToParcel(Parcel out, int flag) {
        out.writeString(getPackageName());
        out.writeString(getTitle());
        out.writeString(getDescription());
        out.writeInt(getIcon());
        out.writeString(getAction());
    }

    /**
     * Android uses this to rebuild modules, or arrays of them, from a Parcel; it is the only
     * caller of the private Parcel constructor.
     */
    public static final Parcelable.Creator<StashModule> CREATOR
            = new Parcelable.Creator<StashModule>() {
        public StashModule createFromParcel(Parcel in) {
            return new StashModule(in);
        }

        public StashModule[] newArray(int size) {
            return new StashModule[size];
        }
    };

    private StashModule(Parcel in) {
        setPackageName(in.readString());
        setTitle(in.readString());
        setDescription(in.readString());
        // The icon travels as a plain int and is read back with readInt at the same position it
        // was written.
        setIcon(in.readInt());
        setAction(in.readString());
    }
}
