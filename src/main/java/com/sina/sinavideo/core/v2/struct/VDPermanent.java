package com.sina.sinavideo.core.v2.struct;

import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class VDPermanent
  implements Parcelable
{
  /**
   * Rebuilds instances through the Parcel constructor.
   */
  public static final Parcelable.Creator<VDPermanent> CREATOR = new Parcelable.Creator()
  {
    @Override
    public final Object createFromParcel(Parcel parcel)
    {
      return new VDPermanent(parcel);
    }

    @Override
    public final Object[] newArray(int size)
    {
      return new VDPermanent[size];
    }
  };
  public int count = 0;
  public VDBaseModel data = null;
  /**
   * Created with every instance, including ones unparcelled by CREATOR, so construction needs a
   * thread that has a Looper.
   */
  private Handler handler = new Handler();
  public boolean isUpdated = false;
  public String key = "";
  public int level = 1;
  private eVDBasePermanentPriority priority = eVDBasePermanentPriority.eVDBasePermanentPriorityNormal;
  public int permanentType = 2;
  public int state = 1;
  public int status = -1;
  public String unique = "";
  public int updateTimeInterval = 0;

  public VDPermanent()
  {
  }

  /**
   * Reads in exactly the order writeToParcel writes. count, level, priority, state and status are
   * not parcelled and come back as 0, 1, Normal, 1 and -1.
   */
  public VDPermanent(Parcel parcel)
  {
    this.key = parcel.readString();
    this.unique = parcel.readString();
    this.isUpdated = parcel.readByte() != 0;
    // The length must be 2 to match the written array, or readIntArray throws.
    int[] values = new int[2];
    parcel.readIntArray(values);
    this.permanentType = values[0];
    this.updateTimeInterval = values[1];
    this.data = ((VDBaseModel)parcel.readParcelable(VDBaseModel.class.getClassLoader()));
  }

  public final boolean isExpired()
  {
    // Only status 20 or 11 counts as expired. The default of -1 never does.
    return (this.status == 20) || (this.status == 11);
  }

  public final boolean shouldNotTerminate()
  {
    return this.priority == eVDBasePermanentPriority.eVDBasePermanentPriorityNoTerminated;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("mKey");
    builder.append(this.key);
    builder.append(",mUnique:");
    builder.append(this.unique);
    builder.append(",mIsUpdated");
    builder.append(this.isUpdated ? "是" : "否");
    builder.append(",mUpdateTimeinterval");
    builder.append(this.updateTimeInterval);
    builder.append(",mPermanentType");
    builder.append(this.permanentType);
    builder.append(",mData");
    // With null data the text ends at ",mData".
    if (this.data != null)
      builder.append(this.data.toString());
    return builder.toString();
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeString(this.key);
    parcel.writeString(this.unique);
    // true is written as 1. Any non-zero byte reads back as true.
    parcel.writeByte(this.isUpdated ? (byte) 1 : (byte) 0);
    parcel.writeIntArray(new int[] { this.permanentType, this.updateTimeInterval });
    // Any change to this order must be mirrored in the Parcel constructor.
    parcel.writeParcelable(this.data, 1);
  }

  public static enum eVDBasePermanentPriority
  {
    eVDBasePermanentPriorityNormal,
    eVDBasePermanentPriorityNoTerminated;

    private eVDBasePermanentPriority()
    {
    }
  }
}
