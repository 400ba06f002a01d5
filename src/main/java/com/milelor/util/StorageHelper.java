/*
 * Builds a cached list of storage volumes and answers path questions against it. Each volume holds
 * a mount path, a display name, a removable flag and a type guessed from the path. The list comes
 * from StorageManager's getVolumeList called by reflection, with the first non-removable volume
 * moved to the front. If that fails, the external storage directory is used alone. The list is
 * built once under the class lock and reused by later calls.
 */
package com.milelor.util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.milelor.dict.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class StorageHelper {
	public static class Storage
	{
		public static final int UNKNOWN_TYPE	= 0;
		public static final int SDCARD_TYPE		= 1;
		public static final int USB_DRIVE_TYPE	= 2;
		
		private final String mMountingPoint;
		private final String mDesc;
		private final boolean mRemovable;
		private final int mType;
		
		public Storage(String mountingPoint, String desc, boolean removable)
		{
			mMountingPoint = mountingPoint;
			mDesc = desc;
			mRemovable = removable;
			mType = checkType(mountingPoint); // check type
		}
		
		public String getMountingPoint()
		{
			return mMountingPoint;
		}
		
		public String getDescription()
		{
			return mDesc;
		}
		
		public boolean isRemovable()
		{
			return mRemovable;
		}
		
		public int getType()
		{
			return mType;
		}
		
		/**
		 * Matching ignores case and tests usb before sdcard, so a path such as /mnt/usb_sdcard is
		 * typed as a USB drive. A path with neither word stays UNKNOWN_TYPE.
		 */
		private int checkType(String mountingPoint)
		{
			int type = UNKNOWN_TYPE;
			String path = mountingPoint.toLowerCase();
			if (path.indexOf("usb") >= 0)
			{
				type = USB_DRIVE_TYPE;
			}
			else if (path.indexOf("sdcard") >= 0)
			{
				type = SDCARD_TYPE;
			}

			return type;
		}
	}
	
	private static Storage[] sStorages = null;
	
	public synchronized static Storage[] getStorages(Context ctx)
	{
		if (sStorages == null)
		{
			try
			{
				StorageManager sm = (StorageManager)ctx.getSystemService(Context.STORAGE_SERVICE);
				Method method = sm.getClass().getMethod("getVolumeList");
				Object[] storageVolumes = (Object[])method.invoke(sm);
				if (storageVolumes != null && storageVolumes.length > 0)
				{
					sStorages = new Storage[storageVolumes.length];
				}

				int notRemovableIdx = -1;
				int n = 0; // volumes read
				for (int i=0; i<sStorages.length; i++)
				{
					// A volume whose path or description cannot be read is left out.
					sStorages[n] = getStorageVolumeInfo(ctx, storageVolumes[i]);
					// Skipping without advancing n lets the next volume overwrite the null slot.
					// For volumes A, unreadable B and C, slot 1 holds null and then C, n ends at
					// 2, and copyOf trims the array to A and C.
					if (sStorages[n] == null) continue;
					if (!sStorages[n].isRemovable() // non-removable storage
						&& notRemovableIdx == -1)
					{
						notRemovableIdx = n;
					}
					n++;
				}
				sStorages = Arrays.copyOf(sStorages, n);
				
				// With a removable card read first and internal storage second, notRemovableIdx is
				// 1 and the two swap, so index 0 holds the non-removable volume.
				if (notRemovableIdx > 0) // non-removable storage is not in the beginning
				{ // swap storage
					Storage s = sStorages[0];
					sStorages[0] = sStorages[notRemovableIdx];
					sStorages[notRemovableIdx] = s;
				}
			}
			catch (Exception e)
			{
				// Volume list unavailable, fall back to getExternalStorageDirectory
				try
				{
					File externalStorage = Environment.getExternalStorageDirectory();
					String path = externalStorage.getCanonicalPath();
					
					String desc = null;
					if (path.toLowerCase().indexOf("usb") >= 0)
					{
						desc = ctx.getString(R.string.usb_drive);
					}
					else
					{
						desc = ctx.getString(R.string.uSDCard);
					}
					
					// The single fallback volume is always flagged removable, and its name depends
					// on whether its canonical path contains usb.
					Storage storage = new Storage(path, desc, true);
					
					sStorages = new Storage[1];
					sStorages[0] = storage;
				}
				catch (Exception e1) {}
			}
			
			// If both attempts fail, the cache becomes an empty array, so callers can loop over it
			// without a null check and the lookup is not tried again.
			if (sStorages == null)
			{
				sStorages = new Storage[0];
			}
		}
		
		return sStorages;
	}
	
	private static Storage getStorageVolumeInfo(Context ctx, Object storageVolume)
	{
		String mountPoint = null;
		String desc = null;
		boolean removable = false;
		
		do {
			try
			{
				Method method = storageVolume.getClass().getMethod("getPath");
				if (method != null)
				{
					mountPoint = (String)method.invoke(storageVolume);
				}
				
				// getMethod throws instead of returning null when the method is missing, so that
				// case falls back to the description without a context.
				method = null;
				try { method = storageVolume.getClass().getMethod("getDescription", Context.class); }
				catch (NoSuchMethodException e) {}
				if (method == null)
				{
					method = storageVolume.getClass().getMethod("getDescription");
					if (method != null)
					{
						desc = (String)method.invoke(storageVolume);
					}
				}
				else
				{
					desc = (String)method.invoke(storageVolume, ctx);
				}
				
				method = storageVolume.getClass().getMethod("isRemovable");
				if (method != null)
				{
					removable = ((Boolean)method.invoke(storageVolume)).booleanValue();
				}
			}
			catch (Throwable th) {
				// Any reflection failure keeps whatever path was read and uses it as the name. If
				// getPath itself failed, both values stay null and the volume is dropped. A failed
				// isRemovable leaves removable false.
				desc = mountPoint;
				break;
			}
			
		} while (false);
		
		if (mountPoint != null && desc != null)
		{
			return new Storage(mountPoint, desc, removable);
		}
		
		return null;
	}
	
	/**
	 * Resolves symbolic links and dot segments when it can, and falls back to the unresolved
	 * absolute path if the canonical form cannot be read.
	 */
	private static String getAbsPath(String path)
	{
		String absPath = null;
		
		try
		{
			absPath = new File(path).getCanonicalPath();
		}
		catch (Exception e)
		{
			absPath = new File(path).getAbsolutePath();
		}

		return absPath;
	}
	
	public static boolean isPathInStorageVolume(Context ctx, String path)
	{
		boolean isPathInSV = false;
		String absPath = getAbsPath(path);
		
		Storage[] storages = getStorages(ctx);
		for (int i=0; i<storages.length; i++)
		{
			Storage storage = storages[i];
			if (absPath.startsWith(storage.getMountingPoint()))
			{
				isPathInSV = true;
				break;
			}
		}
		
		return isPathInSV;
	}
	
	public static boolean isStorageVolume(Context ctx, String path)
	{
		boolean isSV = false;
		
		Storage[] storages = getStorages(ctx);
		for (int i=0; i<storages.length; i++)
		{
			Storage storage = storages[i];
			// Unlike isPathInStorageVolume, this needs an exact match of the two absolute paths,
			// and neither side is canonicalised.
			if (new File(path).getAbsolutePath().compareTo(new File(storage.getMountingPoint()).getAbsolutePath()) == 0)
			{
				isSV = true;
				break;
			}
		}
		
		return isSV;
	}
	
	public static String getChrootedPath(Context ctx, String path)
	{
		String chrootedPath = null;
		
		Storage[] storages = getStorages(ctx);
		do {
			for (int i=0; i<storages.length; i++)
			{
				Storage storage = storages[i];
				File f = new File(path);
				File sv = new File(storage.getMountingPoint());
				
				// If f is sv itself or on sv
				if (f.getAbsolutePath().startsWith(sv.getAbsolutePath()))
				{
					// Replaces the mount point with its last name: mount /mnt/sdcard with path
					// /mnt/sdcard/dict/a.mdx gives sdcard/dict/a.mdx. The first matching volume in
					// array order wins, and a path on no volume yields null.
					chrootedPath = sv.getName()+path.substring(sv.getAbsolutePath().length());
					break;
				}
			}
			
		} while (false);
		
		return chrootedPath;
	}
}
