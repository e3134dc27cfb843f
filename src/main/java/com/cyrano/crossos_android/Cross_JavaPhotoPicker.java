/*
 * Lets native code get a photo from the gallery or the camera, then read its size and its resized
 * pixels. GetLocalPhoto and GetCameraPhoto start the system activity with request codes 4096 and
 * 4097, and the matching callbacks pass a file path, or null, to native code. For the camera,
 * createImageFile makes the output file and stores its path, which the callback reports and then
 * deletes. GetImageDimensions and GetImageBytes read an image file by path and can be called
 * separately.
 */
package com.cyrano.crossos_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public final class Cross_JavaPhotoPicker 
{
	private static final String TAG = "Cross_JavaPhotoPicker";
	
	/**
	 * Mode values passed as iResizeMode to GetImageBytes.
	 */
	final private static int kCross_iPhotoPickerTransformState_ScaleAndCrop = 0;
	final private static int kCross_iPhotoPickerTransformState_Standard = 1;
	
	public Cross_JavaPhotoPicker()
	{
		// The module is registered under 4096, the same number as the gallery request code;
		// Cleanup registers null under that number.
		Cross_JavaMain.RegisterModule(4096, this);
	}
	
	
	public void Cleanup()
	{
		Cross_JavaMain.RegisterModule(4096, null);
	}

	public boolean GetLocalPhoto(Activity pActivity)
	{
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

	    // Returns false without starting anything when no installed activity can handle the image
	    // picker intent.
	    if (!isIntentAvailable(pActivity, intent))
	    {
            return false;
        }
	    
        pActivity.startActivityForResult(intent, 4096 );
        
        return true;
	}
	
	public void GetLocalPhoto_Callback( int requestCode, Intent data, Activity pActivity )
	{
	    // A null result, as when the user backs out, is reported to native code as a null path.
	    if (data == null)
        {
	        Cross_iPhotoPicker_FoundLocalPhoto_Native(null);
	        return;
        }
	    
        Uri selectedImageUri = data.getData();
        String uriPath = selectedImageUri.getPath();
        // The media store path is preferred; when the lookup gives nothing, the URI's own path is
        // sent instead.
        String selectedImagePath = GetImagePath(selectedImageUri, pActivity);
        
        if (selectedImagePath != null)
        {
            Cross_iPhotoPicker_FoundLocalPhoto_Native(selectedImagePath);
        }
        else
        {
            Cross_iPhotoPicker_FoundLocalPhoto_Native(uriPath);
        }
        
	}
	
	public boolean GetCameraPhoto(Activity pActivity)
	{
	    boolean bResult = false;
	    
	    // Checks that a camera app exists before any file is created.
	    if (isIntentAvailable(pActivity, new Intent(MediaStore.ACTION_IMAGE_CAPTURE)))
	    {
	        // Create file
	        
            File pImageFile = null;
            
            try
            {
                pImageFile = createImageFile();
            }
            catch( IOException ex)
            {
                // Can't deal with this ... just report failure

                return false;
            }
            
            // Create implicit intent for the camera
            
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes the full-size image into this file, whose path createImageFile
            // has stored in mCurrentCameraPhotoPath for the callback.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pImageFile));
            
            // Launch the camera
            
            pActivity.startActivityForResult(takePictureIntent, 4097 );
            
            bResult = true;
	    }
	    
	    return bResult;
	}
	
    public void GetCameraPhoto_Callback( int requestCode, Intent data, Activity pActivity )
    {
        Log.e(TAG, "GetCameraPhoto_Callback");

        // Inform C it was processed
        
        Cross_iPhotoPicker_GotCameraPhoto_Native( mCurrentCameraPhotoPath );
        
        // Delete the file, C end will copy it. The path is null, and native is told so, when this
        // picker did not start the camera, as when the process was recreated meanwhile.

        File pPhotoFile = mCurrentCameraPhotoPath != null ? new File(mCurrentCameraPhotoPath) : null;
        // Native code is told about the file first and has copied it by then, so the file is
        // deleted only after that call.
        if (pPhotoFile != null && pPhotoFile.exists())
        {
            pPhotoFile.delete();
        }
        
        mCurrentCameraPhotoPath = null;
    }

    private static final String JPEG_FILE_PREFIX = "PhotoPicker";
    private static final String JPEG_FILE_SUFFIX = ".jpg";

    /**
     * Set by createImageFile and cleared by GetCameraPhoto_Callback, so it holds a path only while
     * a capture is pending.
     */
    String mCurrentCameraPhotoPath = null;

    private File createImageFile() throws IOException
    {
        // Create an image file name
        
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
        // createTempFile adds random characters between the prefix and the ".jpg" suffix, so
        // repeated captures within the same second get different names.
        File image = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) );
        
        mCurrentCameraPhotoPath = image.getAbsolutePath();
        
        return image;
    }
    
	
	private String GetImagePath( Uri uri, Activity pActivity )
	{
        String strImagePath = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        
        // Only the DATA column, the file path, is requested.
        Cursor cursor = pActivity.managedQuery(uri, projection, null, null, null);
        if (cursor != null) 
        {
            // An empty cursor or one without the data column leaves the path null.
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index != -1 && cursor.moveToFirst())
                strImagePath = cursor.getString(column_index);
        }
        
        return strImagePath;
	}
	
	public int GetImageDimensions( String filename )
	{
		// Use BitmapFactory.Options with inJustDecodeBounds to get bounds only
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( filename, options );
		
		int w = options.outWidth;
		int h = options.outHeight;

		// Width goes in the high 16 bits and height in the low 16; e.g. 640x480 gives 0x028001E0.
		return (0xffff & w) << 16 | (0xffff & h);
	}
	
	/**
	 * Returns null when the file cannot be decoded or the mode is unknown.
	 */
	public int[] GetImageBytes( String filename, int w, int h, int iResizeMode )
	{
	    // Decode the full bitmap
	    Bitmap bmp = BitmapFactory.decodeFile( filename );
	    
	    // Resize into a buffer
	    
	    return ( bmp != null ) ? doResize( bmp, w, h, iResizeMode ) : null;
	}
	
	private int[] doResize( Bitmap bmp, int w, int h, int iResizeMode )
	{ 
	    Bitmap new_bmp;
	    
        switch (iResizeMode)
        {
            case kCross_iPhotoPickerTransformState_Standard:
                
                // Standard mode stretches the image to exactly w by h, without keeping its aspect
                // ratio.
                new_bmp = Bitmap.createScaledBitmap( bmp, w, h, true );
                break;
            
            case kCross_iPhotoPickerTransformState_ScaleAndCrop:
                
                int original_width = bmp.getWidth();
                int original_height = bmp.getHeight();

                float scale_width = (float)w / original_width;
                float scale_height = (float)h / original_height;
                // The larger factor is taken so that the image covers the whole target before
                // cropping.
                float scale = Math.max(scale_width, scale_height);
     
                int sub_left;
                int sub_top;
                int sub_width;
                int sub_height;
                
                // E.g. 2000x1000 scaled to 100x100 gives factors 0.05 and 0.1 and a scale of 0.1,
                // so the else branch takes a centered 1000x1000 region starting at x 500.
                if (scale_width > scale_height)
                {
                    sub_left = 0;
                    sub_width = original_width;

                    sub_top = (int)(0.5f * (original_height - h / scale));
                    sub_height = (int)(h / scale);
                }
                else
                {
                    sub_left = (int)(0.5f * (original_width - w / scale));
                    sub_width = (int)(w / scale);
                    
                    sub_top = 0;
                    sub_height = original_height;
                }
                
                // The centered region is cut out, then scaled to exactly w by h.
                new_bmp = Bitmap.createScaledBitmap( Bitmap.createBitmap( bmp, sub_left, sub_top, sub_width, sub_height ), w, h, true );
                
                break;
                
            default:
                
                return null;
        }

        // getPixels writes only the first w*h entries, one packed ARGB int per pixel, row by row
        // with stride w.
        int[] iaPixels = new int[w * h * 4];
        new_bmp.getPixels(iaPixels, 0, w, 0, 0, w, h);
        
        return iaPixels;
	}


	private boolean isIntentAvailable(Context context, Intent intent)
	{
	    final PackageManager packageManager = context.getPackageManager();
	    List<ResolveInfo> list =
	            packageManager.queryIntentActivities(intent,
	                    PackageManager.MATCH_DEFAULT_ONLY);
        
	    // True when at least one activity accepts the intent with the default category.
	    return list.size() > 0;
	}
	
	private native void Cross_iPhotoPicker_FoundLocalPhoto_Native( String strPath);
	private native void Cross_iPhotoPicker_GotCameraPhoto_Native( String strPath);
}
