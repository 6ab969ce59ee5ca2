/*
 * Builds the side menu list and turns a tap on an entry into a content switch in the hosting
 * MainActivity. onActivityCreated fills a fixed list of seven entries and binds it to MenuAdapter,
 * which highlights the row whose id equals mSelectedMenuId. A tap stores that id and passes it to
 * switchToFragment, which picks or creates the destination fragment. The "my camera" and event
 * entries require a logged-in user; otherwise the welcome screen is opened instead. The two camera
 * fragments are cached and reused, while every other destination is created fresh on each switch.
 */
package com.dorvania.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.EventDeviceFragment;
import com.dorvania.MainActivity;
import com.dorvania.WelcomeActivity;
import com.dorvania.camera.R;
import com.dorvania.manager.UserManager;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends ListFragment
{
	/**
	 * These ids are stored in Menu.id and matched in switchToFragment; they are not list
	 * positions, since initMenus adds entries in a different order (MENU_PUBLIC_CAMERA, id 1, sits
	 * at row 4).
	 */
	private static final int MENU_MY_CAMERA = 0;
	private static final int MENU_PUBLIC_CAMERA = 1;
	private static final int MENU_PHOTO = 3;
	private static final int MENU_VIDEO = 4;
	private static final int MENU_BUY = 5;
	private static final int MENU_MORE = 6;
	private static final int MENU_EVENT = 7;

	/**
	 * Read by getView to choose the highlighted row and by switchToLastFragment to repeat the last
	 * choice; set from login state in initMenus and on every tap.
	 */
	private int mSelectedMenuId = MENU_MY_CAMERA;

	private List<Menu> menus = new ArrayList<Menu>();
	private MenuAdapter menuAdapter;

	/**
	 * Kept across switches so returning to a camera entry shows the same instance; stays null
	 * until that entry is first chosen.
	 */
	private MyCameraFragment mMyCameraFragment;
	private PublicCameraFragment mPublicCameraFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.menu_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The list must be filled before the adapter is built, because the adapter keeps this same
		// list reference rather than its own copy.
		initMenus();
		menuAdapter = new MenuAdapter(menus);
		setListAdapter(menuAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	}

	private void initMenus()
	{
		// The initial highlight is "my camera" for a logged-in user and the public cameras for a
		// guest, because "my camera" is login-gated.
		if (UserManager.getInstance().getUser().isLogin())
		{
			mSelectedMenuId = MENU_MY_CAMERA;
		}
		else{
			mSelectedMenuId = MENU_PUBLIC_CAMERA;
		}
		menus.add(new Menu(MENU_MY_CAMERA, getString(R.string.menu_my_camera), R.drawable.menu_my_camera));
		menus.add(new Menu(MENU_PHOTO, getString(R.string.menu_photo), R.drawable.menu_photo));
		menus.add(new Menu(MENU_VIDEO, getString(R.string.menu_video), R.drawable.menu_video));
		menus.add(new Menu(MENU_EVENT, getString(R.string.menu_event), R.drawable.menu_event));
		menus.add(new Menu(MENU_PUBLIC_CAMERA, getString(R.string.menu_public_camera), R.drawable.menu_public_camera));
		menus.add(new Menu(MENU_BUY, getString(R.string.menu_buy), R.drawable.menu_buy));
		menus.add(new Menu(MENU_MORE, getString(R.string.menu_more), R.drawable.menu_more));
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id)
	{
		// The entry is found by row position, not by the id argument; tapping row 4 yields the
		// entry with MENU_PUBLIC_CAMERA.
		Menu menu = menus.get(position);
		// Stored before switching, so a gated entry that sends the user to log in still becomes
		// the remembered selection.
		mSelectedMenuId = menu.id;
		switchToFragment(mSelectedMenuId);

	}

	private void switchToFragment(int menuId)
	{
		// Stays null for an id with no case, and then only the highlight refresh below runs.
		Fragment newContent = null;
		switch (menuId)
		{
			case MENU_MY_CAMERA:
				// Guests are sent to the welcome screen and the method returns before the content
				// or highlight changes.
				if (!UserManager.getInstance().getUser().isLogin())
				{
					showGoToLoginDialog();
					return;
				}
				if (mMyCameraFragment == null)
				{
					mMyCameraFragment = new MyCameraFragment();
				}
				newContent = mMyCameraFragment;
				break;
			case MENU_PUBLIC_CAMERA:
				if (mPublicCameraFragment == null)
				{
					mPublicCameraFragment = new PublicCameraFragment();
				}
				newContent = mPublicCameraFragment;
				break;
			case MENU_PHOTO:
				newContent = new PhotoManageFragment();
				break;
			case MENU_VIDEO:
				newContent = new VideoFragment();
				break;
			case MENU_EVENT:
				if (!UserManager.getInstance().getUser().isLogin())
				{
					showGoToLoginDialog();
					return;
				}
				newContent = new EventDeviceFragment();
				break;
			case MENU_BUY:
				newContent = new BuyFragment();
				break;
			case MENU_MORE:
				newContent = new MoreFragment();
				break;
		}
		if (newContent != null)
			switchFragment(newContent);
		// Redraws every row so the highlight follows mSelectedMenuId; this is not reached when a
		// login check returns early.
		menuAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Re-runs the full switch for the remembered entry, including its login check.
	 */
	public void switchToLastFragment() {
		switchToFragment(mSelectedMenuId);
	}

	private void showGoToLoginDialog()
	{
		// Opens the welcome activity rather than a dialog, passing the boolean extra
		// "hideTryButton" as true.
		Intent intent = new Intent(getActivity(), WelcomeActivity.class);
		intent.putExtra("hideTryButton", true);
		startActivity(intent);
	}

	private void switchFragment(Fragment fragment)
	{
		// Does nothing when the fragment is detached or when its host is not a MainActivity.
		if (getActivity() == null)
			return;

		if (getActivity() instanceof MainActivity)
		{
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.switchContent(fragment);
		}
	}

	private class MenuAdapter extends BaseAdapter
	{
		private List<Menu> menus;

		public MenuAdapter(List<Menu> menus)
		{
			this.menus = menus;
		}

		@Override
		public int getCount()
		{
			return menus.size();
		}

		@Override
		public Object getItem(int position)
		{
			return menus.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row position is used as the item id rather than Menu.id, so row 4 reports 4 even
			// though its menu id is 1.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Menu menu = menus.get(position);
			// A new row is inflated on every call, so the background is set explicitly in both
			// branches below.
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.menu_item, null);
			ImageView menuImage = (ImageView) view.findViewById(R.id.menu_img);
			menuImage.setImageResource(menu.imgId);
			TextView menuText = (TextView) view.findViewById(R.id.menu_text);
			menuText.setText(menu.name);

			if (mSelectedMenuId == menu.id)
			{
				// Only the entry whose id equals mSelectedMenuId gets the selected colour; every
				// other row has its background cleared.
				view.setBackgroundResource(R.color.menu_item_selectd_color);
			}
			else
			{
				view.setBackgroundDrawable(null);
			}
			return view;
		}
	}

	private class Menu
	{
		public int id;
		public String name;
		public int imgId;

		public Menu(int id, String name, int imgId)
		{
			this.id = id;
			this.name = name;
			this.imgId = imgId;
		}

		@Override
		public String toString()
		{
			// Returns only the display label.
			return name;
		}
	}
}
