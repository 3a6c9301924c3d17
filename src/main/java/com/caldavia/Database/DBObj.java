package com.caldavia.Database;

import android.content.Context;

import java.io.IOException;

/*
	This class provides a simple interface to saving key-value pairs to a simple database saved as an object in
	internal storage.

	USAGE
		First, you will need to provide the application's context (getApplicationContext()) when using any functions in this
		class.
		Values saved are of the string data type.
		You can look up any key, provided you already know the key to look up.

	Provided here are the supported keys.
		These are string constants.

DB_KEY_ABI
		Type: string

DB_KEY_BRAND
		Type: string

DB_KEY_MODEL
		Type: string

DB_KEY_SERIAL
		Type: string

DB_KEY_ANDROID_ID
		Type: string

DB_KEY_UUID
		Type: string

DB_KEY_RANDOM
		Type: string

 */

public class DBObj {
	/**
	 * Each key is the name of a DBNode field, read and written by reflection, so these strings and
	 * the field names must stay identical.
	 */
	public static final String DB_KEY_ABI						 = "m_abi";
	public static final String DB_KEY_BRAND						 = "m_brand";
	public static final String DB_KEY_MODEL						 = "m_model";
	public static final String DB_KEY_SERIAL					 = "m_serial";
	public static final String DB_KEY_ANDROID_ID				 = "m_android_id";
	public static final String DB_KEY_UUID						 = "m_uuid";
	public static final String DB_KEY_RANDOM					 = "m_random";

	// Deletes the file.
	static boolean removeFile(Context a_context)
	{
		// Returns false when there was no file to delete.
		return DBNode.removeFile(a_context);
	}

	// Gets the value associated with a_key, or returns null if the file doesn't exist or the value isn't set.
	static String getValue(Context a_context, String a_key) throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchFieldException
	{
		// Null when the file is absent; a key that was never set also gives null.
		DBNode node = DBNode.loadFile(a_context);
		return node == null ? null : node.getValue(a_key);
	}

	// Sets a_key to a_value. Creates the file if it doesn't exist.
	static void setValue(Context a_context, String a_key, String a_value) throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchFieldException
	{
		// Loading first keeps the values of the other keys, because the save rewrites the whole
		// file.
		DBNode node = DBNode.loadFile(a_context);
		// With no file yet, the new node has every field except a_key set to null.
		if (node == null) {
			node = new DBNode();
		}
		node.setValue(a_context, a_key, a_value);
	}
}
