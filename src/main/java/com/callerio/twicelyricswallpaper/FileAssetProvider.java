/*
 * Exposes the app's bundled assets as content URIs. The URI path, minus its leading slash, names
 * an asset, which is opened through the AssetManager captured in onCreate. openAssetFile and
 * openTypedAssetFile return that asset's file descriptor, while query builds a one-row cursor of
 * display name, optional size, MIME type and _data. Every URI is typed image/jpeg, and insert,
 * update and delete change nothing.
 */
package com.callerio.twicelyricswallpaper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider
{
	/**
	 * Set in onCreate; every open and query path reads assets through it.
	 */
	private AssetManager assetManager;


	@Override
	public boolean onCreate()
	{
		assetManager = getContext().getAssets();
		return true;
	}


	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
	{
		// No plain descriptor is produced here; asset reads are served by openAssetFile and
		// openTypedAssetFile instead.
		return null;
	}


	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException
	{
		//The asset name is the URI path without its leading "/".
		String fileName = uri.getPath().substring(1);
		if (fileName == null)
			throw new FileNotFoundException(buildErrorMessage(uri));

		// A missing or unopenable asset surfaces as FileNotFoundException, with a localized
		// message naming the URI.
		try
		{
			return assetManager.openFd(fileName);
		}
		catch (IOException e)
		{
			throw new FileNotFoundException(buildErrorMessage(uri));
		}
	}


	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
	{
		//The asset name is the URI path without its leading "/".
		String fileName = uri.getPath().substring(1);
		if (fileName == null)
			throw new FileNotFoundException(buildErrorMessage(uri));

		try
		{
			return assetManager.openFd(fileName);
		}
		catch (IOException e)
		{
			throw new FileNotFoundException(buildErrorMessage(uri));
		}
	}


	@Override
	public String getType(Uri uri)
    {
		return "image/jpeg";
    }


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		//The asset name is the URI path without its leading "/".
		String fileName = uri.getPath().substring(1);
		long size = 0;
		if (fileName != null)
		{
			try
            {
	            // The descriptor is opened only to learn the asset's length and is closed straight
	            // after; any failure leaves size at 0.
	            AssetFileDescriptor afd = assetManager.openFd(fileName);
	            if (afd != null)
	            {
		            size = afd.getLength();
		            try
                    {
	                    afd.close();
                    }
		            catch (IOException x)
                    {    }
	            }
            }
            catch (IOException e)
            {    }
		}

		//The size column is only reported when a non-zero length is known.
		final String[] columns;
		if (size == 0)
		{
			columns = new String[]{
				OpenableColumns.DISPLAY_NAME,
				"mime_type",
				"_data"
			};
		}
		else
		{
			columns = new String[]{
				OpenableColumns.DISPLAY_NAME,
				OpenableColumns.SIZE,
				"mime_type",
				"_data"
			};
		}

		MatrixCursor cursor = new MatrixCursor(columns);
		
		if (size == 0)
		{
			MatrixCursor.RowBuilder builder = cursor.newRow();
			builder.add(uri.getLastPathSegment());
			builder.add("image/jpeg");
			// _data holds only the last path segment, not a filesystem path.
			builder.add(uri.getLastPathSegment()); //_data
		}
		else
		{
			MatrixCursor.RowBuilder builder = cursor.newRow();
			builder.add(uri.getLastPathSegment());
			builder.add(size);
			builder.add("image/jpeg");
			builder.add(uri.getLastPathSegment()); //_data
		}

		return cursor;
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}


	/**
	 * Formats the unable_to_open_file string with the URI through the application singleton.
	 */
	private static String buildErrorMessage(Uri uri)
	{
		return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
	}
}
