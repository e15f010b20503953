/*
 * Fetches an image's encoded bytes through the Fresco pipeline into a staging directory from
 * Files.makeExternalDir, then acts on the staged file according to the requested Action: share it,
 * open the wallpaper crop intent, copy it into a public directory, or let the user pick a document
 * to copy it into. showAsDialog stores the URI and action in the arguments, onCreate starts the
 * single fetch, and the subscriber runs on a shared background pool. The arguments bundle also
 * carries the staged file across recreation, so that onActivityResult can copy and delete it after
 * the picker returns. startThreadToCleanupOldFiles separately removes staged files older than a
 * day.
 */
package app.fragments;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import app.App;
import app.R;

import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.memory.PooledByteBufferInputStream;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.DefaultExecutorSupplier;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import d.fad7.Fad7;
import d.jrae.JrAE;
import d.res.Files;
import d.res.IO;
import d.res.intents.Intents;
import d.sp.HellFileProvider;
import d.wls.ToastsService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class FragmentImageSharing extends BaseFragment {

	private static final String ID=
			"7e1334f7-0f45df0f-fd9bbc26-89bcc7eb.FragmentImageSharing";
	private static final int REQ_PICKING_FILE_TO_SAVE_TO=0;
	private static final String IMAGE_DIR_NAME=
			"7e1334f7-0f45df0f-fd9bbc26-89bcc7eb.FragmentImageSharing.images";
	private static final String EXTERNAL_PUBLIC_IMAGE_DIR_NAME=
			"7e1334f7-0f45df0f-fd9bbc26-89bcc7eb.FragmentImageSharingLa-Biblia";
	private static final String EXTRA_IMAGE_URI=
			"7e1334f7-0f45df0f-fd9bbc26-89bcc7eb.FragmentImageSharing.image_uri";
	private static final String EXTRA_ACTION=
			"7e1334f7-0f45df0f-fd9bbc26-89bcc7eb.FragmentImageSharing.action";
	private static final String EXTRA_TMP_IMG_FILE=
			"7e1334f7-0f45df0f-fd9bbc26-89bcc7eb.FragmentImageSharing.tmp_img_file";

	/**
	 * One set of thread pools for all fetches, so each dialog does not leave new threads behind.
	 */
	private static final DefaultExecutorSupplier EXECUTOR_SUPPLIER=
			new DefaultExecutorSupplier(Runtime.getRuntime().availableProcessors());

	private DataSource<CloseableReference<PooledByteBuffer>> frescoDataSource;

	/**
	 * The URI and action go into the arguments bundle so they survive fragment recreation;
	 * startImageRequest and getAction read them back from there.
	 */
	public static void showAsDialog(FragmentManager fragmentManager, String uri, Action action){
		FragmentImageSharing fragment=new FragmentImageSharing();
		Bundle extras=fragment.getArguments();
		extras.putString(EXTRA_IMAGE_URI, uri);
		extras.putSerializable(EXTRA_ACTION, action);
		fragment.show(fragmentManager);
	}

	/**
	 * Deletes staged files last modified at least 24 hours ago; for example, a file touched 25
	 * hours earlier is removed and one touched 23 hours earlier is kept. The filter always returns
	 * false, so listFiles only visits each entry and returns an empty array. An interrupt throws
	 * from the filter, and the outer catch logs it and ends the scan.
	 */
	public static void startThreadToCleanupOldFiles(Context context){
		new Thread(){
			@Override
			public void run(){
				try{
					Files.makeExternalDir(context, IMAGE_DIR_NAME)
							.listFiles(f->{
								if(isInterrupted())throw new RuntimeException("Current thread has been interrupted");
								try{
									if(
											f.isFile()
													&&
											f.lastModified()+(24*60*60*1000/* 1 day in milliseconds */)<=System.currentTimeMillis()
									){
										f.delete();
									}
								}catch(Throwable th){
									Log.e(App.TAG, th.getMessage(), th);
								}
								return false;
							});
				}catch(Throwable th){
					Log.e(App.TAG, th.getMessage(), th);
				}
			}
		}.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		startImageRequest();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		if(getShowsDialog()&&!Fad7.isUsedForAlertDialog(inflater))return null;
		return inflater.inflate(R.layout.fragment__image_sharing, container, false);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(App.TAG, ID+"::onActivityResult() -> requestCode="+requestCode+" resultCode="+resultCode);
		Context context=getContext();
		// Only REQ_PICKING_FILE_TO_SAVE_TO is handled; other request codes do nothing and leave
		// the dialog open.
		switch(requestCode){
			case REQ_PICKING_FILE_TO_SAVE_TO:
				File imgFile=(File)getArguments().getSerializable(EXTRA_TMP_IMG_FILE);
				try{
					// The early return on a cancelled picker still runs both finally blocks, so
					// the staged file is deleted and the dialog dismissed in every case.
					try{
						// A cancelled picker leaves nothing to copy.
						if(resultCode!=Activity.RESULT_OK||data==null)return;
						Intents.takeAllPersistableUriPermissions(context, data);
						try(
								InputStream is=new BufferedInputStream(new FileInputStream(imgFile));
								OutputStream os=context.getContentResolver().openOutputStream(data.getData())
						){
							IO.copy(is, os);
						}
					}catch(Throwable th){
						Log.e(App.TAG, th.getMessage(), th);
						ToastsService.toastShort(context, R.string.msg__unknown_error_try_again);
						try{
							// remove the target document of the failed copy; failures here are only logged
							DocumentsContract.deleteDocument(context.getContentResolver(), data.getData());
						}catch(Throwable th2){
							Log.e(App.TAG, th2.getMessage(), th2);
						}
					}finally{
						try{
							// in either case (success or failure) delete the temporary file
							imgFile.delete();
						}catch(Throwable th){
							Log.e(App.TAG, th.getMessage(), th);
						}
					}
				}finally{
					dismiss();
				}
		}
	}
	@Override
	public void onDestroy(){
		// Closing the data source releases a fetch that is still pending when the fragment goes
		// away before the subscriber has finished.
		if(frescoDataSource!=null)frescoDataSource.close();
		super.onDestroy();
	}

	/**
	 * The null check and synchronized make sure at most one fetch starts per fragment. A fragment
	 * recreated while its picker is open (the staged file is in the arguments) starts none.
	 */
	private synchronized void startImageRequest(){
		if(frescoDataSource!=null||getArguments().containsKey(EXTRA_TMP_IMG_FILE))return;
		Context context=getContext();
		String imageUri=getArguments().getString(EXTRA_IMAGE_URI);

		Uri url=Uri.parse(imageUri);
		File imageFile;
		try{
			// The extension starts at the first dot of the last path segment, so "photo.large.jpg"
			// gives ".large.jpg". A segment without a dot, such as "img", is appended whole. A URI
			// with no path segment makes indexOf throw, and the catch below shows a toast and
			// dismisses.
			String fileName=url.getLastPathSegment();
			int end=fileName.indexOf('.');
			String ext=end>=0?fileName.substring(end):fileName;
			// The name is a SHA-256 hex digest of the full URI string plus that extension, so the
			// same URI always maps to the same staged file.
			imageFile=new File(
					Files.makeExternalDir(context, IMAGE_DIR_NAME),
					String.format("%s%s", JrAE.hexDigest("SHA-256", imageUri.getBytes()), ext)
			);
		}catch(Throwable th){
			Log.e(App.TAG, th.getMessage(), th);
			ToastsService.startToShowShortToast(context, R.string.msg__unknown_error_try_again);
			dismiss();
			return;
		}
		// fetchEncodedImage yields the undecoded bytes, so the staged file keeps the image's
		// original encoding.
		frescoDataSource=Fresco.getImagePipeline().fetchEncodedImage(ImageRequestBuilder.newBuilderWithSource(url)
				.build(), null);
		frescoDataSource.subscribe(new BaseDataSubscriber<CloseableReference<PooledByteBuffer>>(){
			@Override
			protected void onNewResultImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource){
				Log.i(App.TAG, ID+"::onNewResultImpl()");
				try{
					// Removes a file left by an earlier fetch of the same URI before it is
					// rewritten.
					if(imageFile.exists())imageFile.delete();
					try(
							CloseableReference<PooledByteBuffer> result=dataSource.getResult();
							InputStream is=new PooledByteBufferInputStream(result.get());
							OutputStream os=new BufferedOutputStream(new FileOutputStream(imageFile))
					){
						IO.copy(is, os);
					}
					Intent intent=null;
					Integer requestCode=null;
					// A content URI for the staged file, given to the wallpaper and share intents.
					Uri imageFileUri=new HellFileProvider.UriBuilder(context, imageFile).setType("image/*").build();
					switch(getAction()){
						case SAVE_TO_EXTERNAL_STORAGE:
							// From Android Q on, this action takes the same document-picker path
							// as DOWNLOAD. Below Q, it copies straight into the public directory,
							// replacing any file of the same name, and leaves intent null.
							if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
								intent=new Intent(Intent.ACTION_CREATE_DOCUMENT)
										.addCategory(Intent.CATEGORY_OPENABLE)
										.setType("image/*")
										.putExtra(Intent.EXTRA_TITLE, imageFile.getName())
								;
								// Recording the staged file lets onActivityResult find it. It also
								// stops startImageRequest from fetching again if the fragment is
								// recreated while the picker is open.
								getArguments().putSerializable(
										EXTRA_TMP_IMG_FILE,
										imageFile
								);
								requestCode=REQ_PICKING_FILE_TO_SAVE_TO;
								break;
							}
							// The public directory does not exist before the first save.
							final File publicDir=Environment.getExternalStoragePublicDirectory(EXTERNAL_PUBLIC_IMAGE_DIR_NAME);
							publicDir.mkdirs();
							try(
									InputStream _is=new BufferedInputStream(new FileInputStream(imageFile));
									OutputStream _os=new BufferedOutputStream(
											new FileOutputStream(
													new File(
															publicDir,
															imageFile.getName()
													)
											)
									)
							){
								IO.copy(_is, _os);
							}
							break;
						case DOWNLOAD:
							intent=new Intent(Intent.ACTION_CREATE_DOCUMENT)
									.addCategory(Intent.CATEGORY_OPENABLE)
									.setType("image/*")
									.putExtra(Intent.EXTRA_TITLE, imageFile.getName())
							;
							getArguments().putSerializable(
									EXTRA_TMP_IMG_FILE,
									imageFile
							);
							requestCode=REQ_PICKING_FILE_TO_SAVE_TO;
							break;
						case SET_WALLPAPER:
							intent=((WallpaperManager)context.getSystemService(Context.WALLPAPER_SERVICE))
									.getCropAndSetWallpaperIntent(imageFileUri);
							break;
						case SHARE:
							intent=new Intent(Intent.ACTION_SEND)
									.setType("image/*")
									.putExtra(Intent.EXTRA_STREAM, imageFileUri)
							;
					}
					// The first else belongs to the inner if. A picker request keeps the dialog
					// open until onActivityResult dismisses it, any other intent is started and
					// then dismissed, and a null intent (the copy below Q) just dismisses.
					if(intent!=null)
					if(requestCode!=null){
						startActivityForResult(intent, requestCode);
					}else{
						startActivity(intent);
						dismiss();
					}else dismiss();
				}catch(Throwable th){
					Log.e(App.TAG, th.getMessage(), th);
					ToastsService.startToShowShortToast(getContext(), R.string.msg__unknown_error_try_again);
					dismiss();
					try{
						if(imageFile.exists())imageFile.delete();
					}catch(Throwable th2){
						Log.e(App.TAG, th2.getMessage(), th2);
					}
				}finally{
					// The try-with-resources has already closed the result reference; this closes
					// the data source itself.
					dataSource.close();
				}
			}

			@Override
			protected void onFailureImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource){
				Log.i(App.TAG, ID+"::onFailureImpl()");
				if(dataSource!=null)dataSource.close();
				ToastsService.startToShowShortToast(getContext(), R.string.msg__unknown_error_try_again);
				dismiss();
			}
		}, EXECUTOR_SUPPLIER.forBackgroundTasks());
	}
	/**
	 * Returns null if no action was stored, and switching on that null throws into the
	 * subscriber's catch.
	 */
	private Action getAction(){
		return (Action)getArguments().getSerializable(EXTRA_ACTION);
	}

	public enum Action{
		SHARE,
		SET_WALLPAPER,
		DOWNLOAD,
		SAVE_TO_EXTERNAL_STORAGE
	}
}
