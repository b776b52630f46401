package com.minelix.authservice.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.minelix.authservice.controllers.Extension.Encryption;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.helpers.BitmapHelper;
import com.minelix.authservice.helpers.HashImageHelper;
import com.minelix.authservice.helpers.StringHelper;

import java.util.Comparator;

/**
 * Natural order and all comparators below lowercase their strings first, so sorting ignores case.
 */
public class TotpData implements Parcelable, Cloneable, Comparable<TotpData>  {

    // Returns the name alphabetically A-Z map-key -> accountName
    public static Comparator<TotpData> sortNameAscending = (totpData1, totpData2) -> {

        // A null name throws here. The empty-string field defaults avoid this unless a setter
        // stores null.
        String accountName1 = totpData1.getName().toLowerCase();
        String accountName2 = totpData2.getName().toLowerCase();

        // ascending order
        return accountName1.compareTo(accountName2);
    };

    // Returns the name alphabetically A-Z map-key -> issuerName
    public static Comparator<TotpData> sortIssuerAscending = (totpData1, totpData2) -> {
        String issuer1 = totpData1.getIssuer().toLowerCase();
        String issuer2 = totpData2.getIssuer().toLowerCase();

        // ascending order
        return issuer1.compareTo(issuer2);
    };

    // Returns the name alphabetically z-a map-key -> accountName
    public static Comparator<TotpData> sortNameDescending = (totpData1, totpData2) -> {
        String totp1 = totpData1.getName().toLowerCase();
        String totp2 = totpData2.getName().toLowerCase();

        // descending order
        return totp2.compareTo(totp1);
    };

    // Returns the name alphabetically z-a map-key -> issuerName
    public static Comparator<TotpData> sortIssuerDescending = (totpData1, totpData2) -> {
        String issuer1 = totpData1.getIssuer().toLowerCase();
        String issuer2 = totpData2.getIssuer().toLowerCase();

        // descending order
        return issuer2.compareTo(issuer1);
    };

    /**
     * "other" always sorts after every other group, and the rest go A-Z. For example, work, other
     * and bank sort as bank, work, other.
     */
    public static Comparator<TotpData> sortByGroup = (totpData1, totpData2) -> {
        // if group1 is other
        // and group2 is not other
        // then group1 > group2
        if (totpData1.getAccountHeaderLabel().toLowerCase().equals("other") &&
                !totpData2.getAccountHeaderLabel().toLowerCase().equals("other")) {
            return 1;

            // if group1 is not other
            // and group2 is other
            // then group1 < group2
        } else if (
                !totpData1.getAccountHeaderLabel().toLowerCase().equals("other") &&
                        totpData2.getAccountHeaderLabel().toLowerCase().equals("other")) {
            return -1;
        } else {

            // return alphabetically
            return totpData1.getAccountHeaderLabel().toLowerCase().compareTo(totpData2.getAccountHeaderLabel().toLowerCase());
        }
    };

    /**
     * Required by Parcelable. It rebuilds objects through the private Parcel constructor.
     */
    public static final Parcelable.Creator<TotpData> CREATOR = new Parcelable.Creator<TotpData>() {
        @Override
        public TotpData createFromParcel(Parcel in) {
            return new TotpData(in);
        }

        @Override
        public TotpData[] newArray(int size) {
            return new TotpData[size];
        }
    };


    public enum AccountIconType {

        // this is the type we use when we want to show
        // an icon from the given set, chosen by the icon label
        ICONSET,

        // this is the type we use when we want to show
        // a preconfigured image from library based on the
        // match with the issuer name
        ICONMATCH,

        // this is the type of image which is created from the text of
        // the issuer name or account name
        TEXT,

        // this is the type when a user selects a custom image from
        // his phone
        CUSTOM
    }

    /**
     * Defaults are empty strings, so getters return non-null unless a setter stores null.
     */
    private String name = "";
    private String key = "";
    private String issuer = "";
    private String totpCode = "";
    private String iconLabel = "";
    private String iconPath = "";
    private String fileName = "";
    private String accountHeaderLabel = "";
    private String digits = "";
    private String period = "";
    private String dateModified;
    private boolean isFavorite = false;

    public boolean isSetIconFromDrawable() {
        return setIconFromDrawable;
    }

    public void setSetIconFromDrawable(boolean setIconFromDrawable) {
        this.setIconFromDrawable = setIconFromDrawable;
    }

    // True if icon is to be taken from drawable vectors folder
    // false if icon is to be taken from custom folder
    private boolean setIconFromDrawable = true;

    private boolean allowNotifications = false;
    private boolean isSelected = false;
    private boolean isWidgetActive = false;
    private int widgetId = 0;
    private int timeRemaining = 0;
    private int source = 0;
    private int base = 16;

    public boolean isWidgetActive() {
        return isWidgetActive;
    }

    public void setWidgetActive(boolean widgetActive) {
        isWidgetActive = widgetActive;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getTotpCode() {
        return totpCode;
    }

    public void setTotpCode(String totpCode) {
        this.totpCode = totpCode;
    }

    public String getDigits() {
        // Null or empty digits default to "6". Any other string is returned unchecked.
        if (digits == null || digits.equals("")) {
            return "6";
        } else {
            return this.digits;
        }
    }

    public void setDigits(String digits) {
        this.digits = digits;
    }

    /**
     * "45" gives 45, while null, "" or "abc" give 30. Negative numbers pass through unchanged.
     */
    public Long getPeriod() {
        try {
            if (period == null || period.equals("")) {
                return 30L;
            } else {
                return Long.parseLong(this.period);
            }
        } catch (Exception e) {
            return 30L;
        }
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getIconLabel() {
        return iconLabel;
    }

    public void setIconLabel(String iconLabel) {
        this.iconLabel = iconLabel;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    public int getTimeRemaining() {
        return timeRemaining;
    }

    public void setTimeRemaining(int timeRemaining) {
        this.timeRemaining = timeRemaining;
    }


    public TotpData() {
    }

    public TotpData(String name, String totpCode, int timeRemaining, String issuer) {
        setName(name);
        setTotpCode(totpCode);
        setTimeRemaining(timeRemaining);
        setIssuer(issuer);
    }

    // total constructor
    public TotpData(String name,
                    String key,
                    String issuer,
                    boolean setIconFromDrawable,
                    String iconLabel,
                    String iconPath,
                    String fileName) {

        // Only one icon source is stored: iconLabel when setIconFromDrawable is true, otherwise
        // iconPath and fileName. The unused one stays empty.
        setName(name);
        setKey(key);
        setIssuer(issuer);
        setSetIconFromDrawable(setIconFromDrawable);
        if (setIconFromDrawable) {
            setIconLabel(iconLabel);
        } else {
            setIconPath(iconPath);
            setFileName(fileName);
        }
    }


    // total constructor
    public TotpData(String name,
                    String key,
                    String issuer,
                    boolean setIconFromDrawable,
                    String iconLabel,
                    String iconPath,
                    String fileName,
                    String dateModified) {

        // Same icon rule as above, and dateModified is stored as given.
        setName(name);
        setKey(key);
        setIssuer(issuer);
        setSetIconFromDrawable(setIconFromDrawable);
        this.dateModified=dateModified;
        if (setIconFromDrawable) {
            setIconLabel(iconLabel);
        } else {
            setIconPath(iconPath);
            setFileName(fileName);
        }

    }

    // total constructor
    public TotpData(String name,
                    String key,
                    String issuer,
                    boolean setIconFromDrawable,
                    String iconLabel,
                    String iconPath,
                    String fileName,
                    String groupName,
                    String dateCreated,
                    String dateModified) {

        // groupName must not be null, because setAccountHeaderLabel lowercases it.
        setName(name);
        setKey(key);
        setIssuer(issuer);
        setSetIconFromDrawable(setIconFromDrawable);
        setAccountHeaderLabel(groupName);
        this.dateModified=dateModified;
        if (setIconFromDrawable) {
            setIconLabel(iconLabel);
        } else {
            setIconPath(iconPath);
            setFileName(fileName);
        }
    }

    public int getBase() {
        return base;
    }

    public void setBase(int base) {
        this.base = base;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public boolean getSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isAllowNotifications() {
        return allowNotifications;
    }

    public void setAllowNotifications(boolean allowNotifications) {
        this.allowNotifications = allowNotifications;
    }

    /**
     * Checks run in priority order and the first match wins, so a loadable custom bitmap overrides
     * any icon label or issuer match.
     */
    public AccountIconType GetAccountIconType() {

        // try getting the local bitmap
        // if desirable
        Bitmap bitmap = BitmapHelper.retrieveLocalBitmap(iconPath, fileName);

        if (bitmap != null) {

            // If a bitmap can be loaded from the path, the
            // image type is 'Custom'
            return AccountIconType.CUSTOM;

        } else if (StringHelper.isValidString(iconLabel) && !iconLabel.equals("None")) {

            // If we wish to show an icon from the given set.
            // we require an icon label and should not be 'None'.
            return AccountIconType.ICONSET;

        } else if (HashImageHelper.GetHashImages().containsKey(getIssuer()) && !getIssuer().equals("None")) {

            // If we wish to create an image based on the hash set which we have
            // it requires that we have an issuer name and should not be 'None'
            return AccountIconType.ICONMATCH;
        } else {

            // if none of the above is true, we will show a letter on the display
            // text is the default view on the app.
            return AccountIconType.TEXT;
        }

    }

    /**
     * This method is used to generate the unique-id for the totpdata
     * object, a SHA-256 hash based on name, issuer and part of the key.
     *
     * @return the unique id, or an empty string if the key is too short
     */
    public String getUniqueId() {
        // The key needs at least 12 characters: the first 2 and last 5 are dropped, and at least 5
        // must remain. A 12-character key leaves 5, while 11 leaves 4 and gives "".
        String key = "";

        if (getKey().length() > 10) {
            key = getKey().substring(2, getKey().length() - 5);
        }

        if (key.length() < 5) {
            return "";
        }
        // Spaces are stripped after joining, and the name appears twice. Any change here changes
        // every id already stored.
        return Encryption.sha256((getName() + key + getIssuer() + getName()).replaceAll(" ", ""));
    }

    /**
     * An explicit label wins over favourite, which applies only to favourites with no label. The
     * result depends on BaseActivity.labelHash, so grouping can change once it loads.
     */
    public String getAccountHeaderLabel() {

        String accountLabel = "other";

        // if favorite is there
        if (isFavorite && (accountHeaderLabel == null || accountHeaderLabel.length() == 0)) {
            accountLabel = "favourite";
        } else {
            if (accountHeaderLabel == null || accountHeaderLabel.length() == 0)
                accountLabel = "other";
            else {
                accountLabel = accountHeaderLabel.toLowerCase();
            }
        }

        // unknown labels fall back to "other" when the label set is loaded
        if (BaseActivity.labelHash != null && BaseActivity.labelHash.containsKey(accountLabel) == false) {
            // "favourite" is checked too, and becomes "other" if labelHash lacks it.
            accountLabel = "other";
        }

        return accountLabel.toLowerCase();
    }

    /**
     * Stored lowercase, and a null argument throws.
     */
    public void setAccountHeaderLabel(String accountHeaderLabel) {
        this.accountHeaderLabel = accountHeaderLabel.toLowerCase();
    }

    /**
     * Plain alphabetical order by group label, without the other-last rule of sortByGroup.
     */
    @Override
    public int compareTo(TotpData totpData) {
        return this.getAccountHeaderLabel().compareTo(totpData.getAccountHeaderLabel());
    }

    // Parcelling part
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads must follow writeToParcel's order and types exactly: setIconFromDrawable is a byte,
     * and the later booleans are ints. dateModified, isSelected and isWidgetActive are not
     * parcelled and come back as defaults.
     */
    private TotpData(Parcel in) {
        name = in.readString();
        key = in.readString();
        issuer = in.readString();
        totpCode = in.readString();
        setIconFromDrawable = in.readByte() != 0;
        iconLabel = in.readString();
        iconPath = in.readString();
        fileName = in.readString();
        period = in.readString();
        digits = in.readString();
        timeRemaining = in.readInt();
        source = in.readInt();
        base = in.readInt();
        widgetId = in.readInt();
        isFavorite = in.readInt() != 0;
        allowNotifications = in.readInt() != 0;
        accountHeaderLabel = in.readString();
    }

    /**
     * Keep in step with the Parcel constructor. A field added here must be read there at the same
     * position and type.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(key);
        dest.writeString(issuer);
        dest.writeString(totpCode);
        dest.writeByte((byte) (setIconFromDrawable ? 1 : 0));
        dest.writeString(iconLabel);
        dest.writeString(iconPath);
        dest.writeString(fileName);
        dest.writeString(period);
        dest.writeString(digits);
        dest.writeInt(timeRemaining);
        dest.writeInt(source);
        dest.writeInt(base);
        dest.writeInt(widgetId);
        dest.writeInt(isFavorite ? 1 : 0);
        dest.writeInt(allowNotifications ? 1 : 0);
        dest.writeString(accountHeaderLabel);
    }

    public String getDateModified() {
        return dateModified;
    }
    public void setDateModified(String dateModified) {
        this.dateModified=dateModified;
    }

    public void setDateCreated(String dateCreated) {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Copies field by field. Every field is a String or a primitive, so the copy shares no
        // mutable state.
        return super.clone();
    }
}
