package com.caldavia.Database;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Objects;

/*
	This class handles loading and saving device data to and from the app's internal storage.
	See DBObj for details & utility functions
 */

class DBNode implements Serializable {
	public String m_abi;
	public String m_brand;
	public String m_model;
	public String m_serial;
	public String m_android_id;
	public String m_uuid;
	public String m_random;
	/**
	 * Saved files carry this value, so changing it makes existing DeviceData files fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private static final String DB_FILENAME = "DeviceData";

	// Retrieves the file from internal storage, and converts it to DBNode
	static DBNode loadFile(Context context) throws IOException, ClassNotFoundException {
		// Checking the file list first means a missing file gives null rather than a
		// FileNotFoundException.
		for (String s : context.fileList()) {
			if (s.equals(DBNode.DB_FILENAME)) {
				FileInputStream fis = null;
				ObjectInputStream oin = null;
				try {
					fis = context.openFileInput(DBNode.DB_FILENAME);
					oin = new ObjectInputStream(fis) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass clazz) throws IOException, ClassNotFoundException
						{
							// Only DBNode may be resolved from the stream; any other class named
							// in the file throws ClassNotFoundException.
							if (!clazz.getName().equals(DBNode.class.getName()))
								throw new ClassNotFoundException(clazz.getName() + " not found.");
							return super.resolveClass(clazz);
						}
					};
					return (DBNode)oin.readObject();
				} finally {
					// Closing the object stream also closes the file stream, so the second close
					// below has nothing left to do.
					if (oin != null) {
						try {
							oin.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return null;	// The filename wasn't found;
	}

	// Returns true if a file existed and was deleted
	static boolean removeFile(Context context) {
		return context.deleteFile(DBNode.DB_FILENAME);
	}

	// Retrieves the string from the object, looked up by key
	String getValue(String key) throws IllegalAccessException, NoSuchFieldException {
		// The key must be the exact field name, for example "m_brand"; any other key throws
		// NoSuchFieldException.
		Field field = DBNode.class.getDeclaredField(key);
		return field.get(this) == null ? null : Objects.requireNonNull(field.get(this)).toString();
	}

	// Saves a string with key into variable name, persisting to internal storage.
	void setValue(Context context, String key, String value) throws IOException, IllegalAccessException, NoSuchFieldException {
		FileOutputStream fos = null;
		ObjectOutputStream output = null;
		try {
			Field field = this.getClass().getDeclaredField(key);
			field.set(this, value);
			// MODE_PRIVATE replaces the whole file, so every write stores all fields of this node,
			// not just the one changed.
			fos = context.openFileOutput(DBNode.DB_FILENAME, Context.MODE_PRIVATE);
			output = new ObjectOutputStream(fos);
			output.writeObject(this);
			// A failed write reaches the caller here, not in the finally block below.
			output.flush();
		} finally {
			if (output != null) {
				try {
					output.flush();
					output.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
