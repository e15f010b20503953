/*
 * Shows one image in a Fresco drawee, tracks whether it is a favorite, and offers actions on it.
 * The arguments built by makeArgs carry the image URI, a database URI, raw SQL and two prebuilt
 * ContentProviderOperations, and the private getters read them back under the same keys. onCreate
 * observes a cursor in DataModel whose first column sets favorite, then invalidates the options
 * menu so onCreateOptionsMenu can redraw the favorite icon. Choosing that item sends either the
 * set or the unset operation through CPOExecutor. A floating button opens a popup of mini buttons,
 * and each one opens a FragmentImageSharing dialog or starts a share.
 */
package app.fragments;

import android.Manifest.permission;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.App;
import app.R;
import app.adapters.AdapterOfMiniFabs;
import app.kit.Fresco;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import d.arch.AcuVm;
import d.res.Views;
import d.res.Widgets;
import d.sp.SimpleContract;
import d.sp.services.CPOExecutor;

import org.jetbrains.annotations.NotNull;

import java.util.UUID;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public final
class FragmentImage extends AdFragment
{

  /**
   * Prefix for every argument key below, so these keys stay apart from other extras in the same
   * Bundle.
   */
  private static
  final String ID = "dceb3d8d-af920af0-ef3c671f-dcfa8420.FragmentImage";

  private static
  final String EXTRA_IMAGE_URI = ID + ".image_uri";

  private static
  final String EXTRA_IMAGE_DB_URI = ID + ".image_db_uri";

  private static
  final String EXTRA_FAVORITE_QUERY_RAW_SQL = ID + ".favorite_query_raw_sql";

  private static
  final String EXTRA_CPO_SET_FAVORITE = ID + ".cpo_set_favorite";

  private static
  final String EXTRA_CPO_UNSET_FAVORITE = ID + ".cpo_unset_favorite";

  /**
   * Request code passed to requestPermissions when download needs storage access.
   */
  private static
  final int REQ_STORAGE_PERMISSIONS = 0;

  private static
  final String[] STORAGE_PERMISSIONS =
  {
    permission.READ_EXTERNAL_STORAGE,
    permission.WRITE_EXTERNAL_STORAGE
  };

  /**
   * Returns false at the first permission not granted and true only when every entry in
   * STORAGE_PERMISSIONS is granted.
   */
  private static
  boolean hasStoragePermissions(Context context) {
    for (final String permission : STORAGE_PERMISSIONS) {
      if (context.checkCallingOrSelfPermission(permission) != PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  /**
   * Each key written here must match the one its getter reads. ContentProviderOperation is
   * Parcelable, so both operations travel inside the Bundle.
   */
  @NonNull
  public static
  Bundle makeArgs(
      @NotNull String imageUri,
      @NotNull Uri imageDbUri,
      @NotNull String favoriteQueryRawSql,
      @NotNull ContentProviderOperation cpoSetFavorite,
      @NotNull ContentProviderOperation cpoUnsetFavorite)
  {
    final Bundle args = new Bundle();
    args.putString(EXTRA_IMAGE_URI, imageUri);
    args.putParcelable(EXTRA_IMAGE_DB_URI, imageDbUri);
    args.putString(EXTRA_FAVORITE_QUERY_RAW_SQL, favoriteQueryRawSql);
    args.putParcelable(EXTRA_CPO_SET_FAVORITE, cpoSetFavorite);
    args.putParcelable(EXTRA_CPO_UNSET_FAVORITE, cpoUnsetFavorite);
    return args;
  }

  /**
   * Mirrors the latest cursor result. It stays false until the first result arrives.
   */
  private
  boolean favorite;

  private
  SimpleDraweeView drawee;

  private
  FloatingActionButton fabMore;


  @Override
  public
  void onCreate(@Nullable Bundle savedInstanceState)
  {
    // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for this
    // fragment.
    setHasOptionsMenu(true);

    super.onCreate(savedInstanceState);

    final Uri imageDbUri = getImageDbUri();

    final String favoriteQueryRawSql = getFavoriteQueryRawSql();

    // Scoped to this fragment, so the model and its cursor outlive configuration changes.
    final DataModel m = ViewModelProviders.of(this).get(DataModel.class);

    // Bound to this fragment's lifecycle. A null or empty cursor counts as not favorite. Only a
    // first-column value of 1 sets true, so 0 or 2 both give false.
    m.cursor.observe(this, (@Nullable final Cursor value) -> {
      try {
        if (value != null && value.moveToFirst()) {
          favorite = value.getInt(0) == 1;
        }
        else {
          favorite = false;
        }

        final FragmentActivity a = getActivity();
        if (a != null) {
          // Makes the menu rebuild, and onCreateOptionsMenu then reads the new favorite value.
          a.supportInvalidateOptionsMenu();
        }
      }
      catch (Throwable x) {
        // Errors are logged and not rethrown, so a bad cursor leaves the previous state in place.
        Log.e(App.TAG, x.getMessage(), x);
      }
    });

    // The database URI gets an extra query parameter set to SimpleContract.TRUE_AS_STRING, and the
    // raw SQL goes in as the third argument.
    m.cursor.setParams(
      imageDbUri.buildUpon()
        .appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", SimpleContract.TRUE_AS_STRING)
        .build(), null, favoriteQueryRawSql, null, null);

  }

  @Override
  public
  View onCreateView(
      @NotNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState)
  {
    // attachToRoot is false because the fragment machinery attaches the returned view itself.
    final View v = inflater.inflate(
      R.layout.fragment__image, container, false);

    this.drawee = Views.findById(v, R.id.drawee);
    this.fabMore = Views.findById(v, R.id.cmd__more);

    return v;
  }

  @Override
  public
  void onViewCreated(
      @NotNull View view,
      @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    // The drawee is configured before the URI is assigned, so loading uses that setup.
    Fresco.setupDraweeView(getContext(), this.drawee);
    this.drawee.setImageURI(getImageUri());

    this.fabMore.setOnClickListener(this.onClickListenerForCmdMore);
  }

  @Override
  public
  void onCreateOptionsMenu(
      @NotNull Menu m,
      @NotNull MenuInflater inflater)
  {
    super.onCreateOptionsMenu(m, inflater);

    inflater.inflate(R.menu.fragment__image, m);

    final MenuItem addToFavorites = m.findItem(R.id.action__favorite);

    if (addToFavorites != null) {
      // The accent icon marks a favorite. Because the menu is rebuilt on each cursor change, the
      // icon tracks the data.
      addToFavorites.setIcon(this.favorite
        ? R.drawable.icon__action__favorite__accent
        : R.drawable.icon__action__favorite);
    }
  }

  @Override
  public
  boolean onOptionsItemSelected(MenuItem mi)
  {
    switch (mi.getItemId()) {
      case R.id.action__favorite: {
        // Each tap sends a batch with a fresh random id to the authority of the image database
        // URI. If the image is a favorite it sends the unset operation, otherwise the set
        // operation. The favorite field changes only when the observed cursor reports again.
        CPOExecutor.IntentBuilder.newBatchOperations(
            getContext(),
            UUID.randomUUID().toString(),
            getImageDbUri().getAuthority()
        ) .addOperations(this.favorite
                ? getCpoUnsetFavorite()
                : getCpoSetFavorite())
          .start();
        return true;
      }
      case R.id.action__share: {
        share();
        return true;
      }
      default: {
        // Returning false leaves unhandled items to other handlers.
        return false;
      }
    }
  }

  @Override
  public
  void onRequestPermissionsResult(
      int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  private
  String getImageUri()
  {
    // Each getter assumes getArguments is non-null, so the fragment must be given a Bundle from
    // makeArgs.
    return getArguments().getString(EXTRA_IMAGE_URI);
  }

  private
  Uri getImageDbUri()
  {
    return getArguments().getParcelable(EXTRA_IMAGE_DB_URI);
  }

  private
  String getFavoriteQueryRawSql()
  {
    return getArguments().getString(EXTRA_FAVORITE_QUERY_RAW_SQL);
  }

  private
  ContentProviderOperation getCpoSetFavorite()
  {
    return getArguments().getParcelable(EXTRA_CPO_SET_FAVORITE);
  }

  private
  ContentProviderOperation getCpoUnsetFavorite()
  {
    return getArguments().getParcelable(EXTRA_CPO_UNSET_FAVORITE);
  }

  private
  void share()
  {
    // Share shares the same path as the toolbar action and the mini button.
    FragmentImageSharing.showAsDialog(
      getFragmentManager(), getImageUri(), FragmentImageSharing.Action.SHARE
    );
  }

  /**
   * Hides the floating button while the popup is open, and the dismiss listener brings it back.
   */
  private
  final View.OnClickListener onClickListenerForCmdMore = (view) -> {
    final Context c = getContext();

    this.fabMore.setVisibility(View.GONE);

    final View v = LayoutInflater.from(c).inflate(
      R.layout.popup__of_mini_fabs, null, false);

    final RecyclerView recycler = Views.findById(v, R.id.recycler);

    final PopupWindow w = Widgets.newPopupWindow(c, v);

    // The list shows wallpaper, share and download, in that order.
    final AdapterOfMiniFabs adapter = new AdapterOfMiniFabs(c, new AdapterOfMiniFabs.MiniFab[]{
      new AdapterOfMiniFabs.MiniFab(
        R.id.cmd__set_as_wallpaper,
        R.string.text__set_as_wallpaper,
        R.drawable.icon__action__wallpaper),
      new AdapterOfMiniFabs.MiniFab(
        R.id.cmd__share,
        R.string.text__share_with_friends,
        R.drawable.icon__action__share),
      new AdapterOfMiniFabs.MiniFab(
        R.id.cmd__download,
        R.string.text__save_to_device,
        R.drawable.icon__action__download),
    });

    adapter.setItemClickHandler((fab) -> {
      switch (fab.resId) {
        case R.id.cmd__download: {
          // Runtime storage permissions are only needed from API 23 up to API 28
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
              Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
              !hasStoragePermissions(c))
          {
            // When permissions are missing, only the request is made and no dialog opens, so the
            // user has to choose download again.
            requestPermissions(STORAGE_PERMISSIONS, REQ_STORAGE_PERMISSIONS);
          }
          else {
            FragmentImageSharing.showAsDialog(getFragmentManager(), getImageUri(),
              FragmentImageSharing.Action.SAVE_TO_EXTERNAL_STORAGE);
          }
          break;
        }
        case R.id.cmd__set_as_wallpaper: {
          FragmentImageSharing.showAsDialog(getFragmentManager(), getImageUri(),
              FragmentImageSharing.Action.SET_WALLPAPER);
          break;
        }
        case R.id.cmd__share: {
          share();
          break;
        }
      }
      // Runs after any item, and dismissing also shows the floating button again through the
      // dismiss listener.
      w.dismiss();
    });

    recycler.setLayoutManager(new LinearLayoutManager(c, RecyclerView.VERTICAL, false));
    recycler.setAdapter(adapter);

    v.findViewById(R.id.cmd__cancel).setOnClickListener((view1) -> w.dismiss());

    w.setOnDismissListener(() -> this.fabMore.setVisibility(View.VISIBLE));
    // Placed at the bottom-end of the window that holds the clicked button.
    w.showAtLocation(view, Gravity.BOTTOM | Gravity.END, 0, 0);
  };


  /**
   * Adds no members and uses the cursor it inherits from AcuVm, which onCreate observes.
   */
  protected
  static final
  class DataModel extends AcuVm
  {

    public
    DataModel(Application application)
    {
      super(application);
    }

  }

}
