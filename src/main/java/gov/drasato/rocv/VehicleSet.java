/*
 * Holds a named list of vehicle item strings with author, note, creation date, a protect flag, a
 * stored hash and the last results of the VD and TC challenges. An instance can start empty, be
 * filled from Intent extras, or be filled from the current row of a database Cursor. Items are
 * kept as a list but move in and out as one comma-joined string, through setVehicles and
 * joinItems. genHash computes an MD5 hex digest of the name, author and item string. Dates are
 * parsed and formatted with one shared DBDateFormat.
 */
package gov.drasato.rocv;

import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import gov.drasato.rocv.util.DBDateFormat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VehicleSet
{
    /**
     * A single static formatter is shared by every instance, both for parsing in
     * setDateCreated(String) and for formatting in getDateString.
     */
    private static DBDateFormat df = DBDateFormat.getDBInstance();

    private int mID;
    private String mName;
    private boolean mProtected;
    private String mAuthor;
    private Date mDateCreated;
    private String mNote;
    private String mHash;
    /**
     * In each of these last-result fields, -1 means no result was recorded. Every constructor
     * starts them at -1.
     */
    private int mVDLastTotal;
    private int mVDLastCorrect;
    private int mVDLastLength;
    private int mTCLastTotal;
    private int mTCLastCorrect;
    private int mTCLastLength;
    private int mTCLastTimeLimit;
    
    /**
     * Item names, kept in the order they appear in the comma-separated string.
     */
    private ArrayList<String> mVehicles;
    
    public VehicleSet()
    {
        mID = 0;
        mName = null;
        mProtected = false;
        mAuthor = null;
        mDateCreated = null;
        mNote = null;
        mHash = null;
        mVDLastTotal = -1;
        mVDLastCorrect = -1;
        mVDLastLength = -1;
        mTCLastTotal = -1;
        mTCLastCorrect = -1;
        mTCLastLength = -1;
        mTCLastTimeLimit = -1;
        mVehicles = new ArrayList<String>();
    }

    /**
     * Extras that are missing fall back to defaults: ID -1, protected false, the result ints -1,
     * and null for string extras.
     */
    public VehicleSet(Intent in)
    {
        mID = 0;
        mName = null;
        mProtected = false;
        mAuthor = null;
        mDateCreated = null;
        mNote = null;
        mHash = null;
        mVDLastTotal = -1;
        mVDLastCorrect = -1;
        mVDLastLength = -1;
        mTCLastTotal = -1;
        mTCLastCorrect = -1;
        mTCLastLength = -1;
        mTCLastTimeLimit = -1;
        mVehicles = new ArrayList<String>();

        // The hash and result extras use the package-prefixed keys, while ID, name, author,
        // note, protected, items and date use the shorter "VehicleSet." keys. Readers and writers
        // of the Intent must use the same spelling.
        setID(in.getIntExtra(ROCV.INTEXTRA_VS_ID, -1));
        setName(in.getStringExtra(ROCV.INTEXTRA_VS_NAME));
        setAuthor(in.getStringExtra(ROCV.INTEXTRA_VS_AUTHOR));
        setNote(in.getStringExtra(ROCV.INTEXTRA_VS_NOTE));
        setProtected(in.getBooleanExtra(ROCV.INTEXTRA_VS_PROTECTED, false));
        setVehicles(in.getStringExtra(ROCV.INTEXTRA_VS_ITEMS));
        setDateCreated(in.getStringExtra(ROCV.INTEXTRA_VS_DATE));
        setHash(in.getStringExtra("gov.drasato.rocv.VehicleSet.Hash"));
        setVDLastTotal(in.getIntExtra("gov.drasato.rocv.VehicleSet.VDTotal", -1));
        setVDLastCorrect(in.getIntExtra("gov.drasato.rocv.VehicleSet.VDCorrect", -1));
        setVDLastLength(in.getIntExtra("gov.drasato.rocv.VehicleSet.VDLength", -1));
        setTCLastTotal(in.getIntExtra("gov.drasato.rocv.VehicleSet.TCTotal", -1));
        setTCLastCorrect(in.getIntExtra("gov.drasato.rocv.VehicleSet.TCCorrect", -1));
        setTCLastLength(in.getIntExtra("gov.drasato.rocv.VehicleSet.TCLength", -1));
        setTCLastTimeLimit(in.getIntExtra("gov.drasato.rocv.VehicleSet.TCTimeLimit", -1));
    }

    /**
     * Reads only the row the caller has already moved the cursor to. If a column is missing,
     * getColumnIndexOrThrow throws. The catch logs the error, so fields set before that point keep
     * their values and the rest keep their defaults.
     */
    public VehicleSet(Cursor cur)
    {
        mID = 0;
        mName = null;
        mProtected = false;
        mAuthor = null;
        mDateCreated = null;
        mNote = null;
        mHash = null;
        mVDLastTotal = -1;
        mVDLastCorrect = -1;
        mVDLastLength = -1;
        mTCLastTotal = -1;
        mTCLastCorrect = -1;
        mTCLastLength = -1;
        mTCLastTimeLimit = -1;
        mVehicles = new ArrayList<String>();

        try {
            setID(cur.getInt(cur.getColumnIndexOrThrow("_id")));
            setName(cur.getString(cur.getColumnIndexOrThrow("name")));
            setAuthor(cur.getString(cur.getColumnIndexOrThrow("author")));
            setNote(cur.getString(cur.getColumnIndexOrThrow("note")));
            // The flag is stored as an integer, and any nonzero value counts as true.
            setProtected(cur.getInt(cur.getColumnIndexOrThrow("protect")) != 0);
            setVehicles(cur.getString(cur.getColumnIndexOrThrow("items")));
            setDateCreated(cur.getString(cur.getColumnIndexOrThrow("date_created")));
            setHash(cur.getString(cur.getColumnIndexOrThrow("hash")));
            setVDLastTotal(cur.getInt(cur.getColumnIndexOrThrow("last_vd_total")));
            setVDLastCorrect(cur.getInt(cur.getColumnIndexOrThrow("last_vd_correct")));
            setVDLastLength(cur.getInt(cur.getColumnIndexOrThrow("last_vd_length")));
            setTCLastTotal(cur.getInt(cur.getColumnIndexOrThrow("last_tc_total")));
            setTCLastCorrect(cur.getInt(cur.getColumnIndexOrThrow("last_tc_correct")));
            setTCLastLength(cur.getInt(cur.getColumnIndexOrThrow("last_tc_length")));
            setTCLastTimeLimit(cur.getInt(cur.getColumnIndexOrThrow("last_tc_time_limit")));
        } catch (IllegalArgumentException e) {
            Log.v("VehicleSet", "Invalid cursor: " + e.getMessage());
        }
    }

    /**
     * Private setter, so the ID can be assigned only by the constructors.
     */
    private void setID(int id)
    {
        mID = id;
    }

    public int getID()
    {
        return mID;
    }

    public VehicleSet setName(String n)
    {
        mName = n;
        return this;
    }

    public VehicleSet setAuthor(String a)
    {
        mAuthor = a;
        return this;
    }

    public VehicleSet setProtected(boolean p)
    {
        mProtected = p;
        return this;
    }

    public VehicleSet setDateCreated(Date d)
    {
        mDateCreated = d;
        return this;
    }

    /**
     * A date string that is null or fails to parse leaves the date null, and getDateString then
     * reports "N/A".
     */
    public VehicleSet setDateCreated(String ds)
    {
        try {
            mDateCreated = ds == null ? null : df.parse(ds);
        } catch (ParseException e) {
            mDateCreated = null;
        }
        return this;
    }

    public VehicleSet setNote(String n)
    {
        mNote = n;
        return this;
    }

    /**
     * Stamps the set with the current time.
     */
    public VehicleSet setDateCreated()
    {
        mDateCreated = new Date();
        return this;
    }

    /**
     * Replaces the whole list, and null just empties it. For example, "a,,b" becomes [a, "", b].
     */
    public VehicleSet setVehicles(String is)
    {
        mVehicles.clear();
        if (is != null) {
            String[] items = is.split(",");
            for (String i : items) {
                mVehicles.add(i);
            }
        }        

        return this;
    }

    public VehicleSet setHash(String h)
    {
        mHash = h;

        return this;
    }
    
    public String getName()
    {
        return mName;
    }

    public String getAuthor()
    {
        return mAuthor;
    }

    public boolean isProtected()
    {
        return mProtected;
    }

    public Date getDateCreated()
    {
        return mDateCreated;
    }

    /**
     * A missing date, which includes one that failed to parse, shows as "N/A".
     */
    public String getDateString()
    {
        if (mDateCreated != null) {
            return df.format(mDateCreated);
        } else {
            return "N/A";
        }
    }
    
    /**
     * Returns the live list, not a copy, so changes made by the caller change this set.
     */
    public ArrayList<String> getList()
    {
        return mVehicles;
    }

    public String getNote()
    {
        return mNote;
    }

    public String getItemString()
    {
        return joinItems(mVehicles);
    }
    
    /**
     * Builds a string that starts with a comma and then drops the first character. For example,
     * [a, b] becomes ",a,b" and then "a,b". An empty list returns "" directly.
     */
    public static String joinItems(List<String> items)
    {
        if (items.size() != 0) {
            String out = "";
            for (String i : items) {
                out += "," + i;
            }
            return out.substring(1);
        } else {
            return "";
        }
    }

    /**
     * Returns null if the MD5 algorithm is unavailable.
     */
    public static String genHash(String name, String author, String items)
    {
        MessageDigest md5;
        
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        // String.format renders null arguments as "null". For example, name N, author A and items
        // "x,y" give "N:A=x,y". getBytes uses the platform default charset.
        String preimage = String.format("%s:%s=%s", name, author, items);
        Log.v("VehicleSet", "preimage: " + preimage);
        byte[] md5sum = md5.digest(preimage.getBytes());

        StringBuffer hexHash = new StringBuffer();
        // two lowercase hex digits per byte, zero-padded
        for (byte b : md5sum) {
            // Adding 0x100 forces three hex digits, and substring(1) removes the leading 1. For
            // example, byte 0x0a becomes "10a" and then "0a", and byte 0xff (read as -1) is masked
            // to 255, which gives "1ff" and then "ff".
            hexHash.append( Integer.toString( ( b & 0xff ) + 0x100, 16).substring( 1 ) );
        }
        return hexHash.toString();
    }
    
    /**
     * Computes the digest from the current fields and does not change mHash.
     */
    public String genHash()
    {
        return genHash(mName, mAuthor, getItemString());
    }

    public String getHash()
    {
        return mHash;
    }

    public int getVDLastTotal()
    {
        return mVDLastTotal;
    }
    
    public int getVDLastCorrect()
    {
        return mVDLastCorrect;
    }

    public int getVDLastLength()
    {
        return mVDLastLength;
    }

    public int getTCLastTotal()
    {
        return mTCLastTotal;
    }
    
    public int getTCLastCorrect()
    {
        return mTCLastCorrect;
    }

    public int getTCLastLength()
    {
        return mTCLastLength;
    }

    public int getTCLastTimeLimit()
    {
        return mTCLastTimeLimit;
    }

    public void setVDLastTotal(int i)
    {
        mVDLastTotal = i;
    }

    public void setVDLastCorrect(int i)
    {
        mVDLastCorrect = i;
    }

    public void setVDLastLength(int i)
    {
        mVDLastLength = i;
    }

    public void setTCLastTotal(int i)
    {
        mTCLastTotal = i;
    }
    
    public void setTCLastCorrect(int i)
    {
        mTCLastCorrect = i;
    }

    public void setTCLastLength(int i)
    {
        mTCLastLength = i;
    }

    public void setTCLastTimeLimit(int i)
    {
        mTCLastTimeLimit = i;
    }
}
