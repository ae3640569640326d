/*
 * Shows a searchable list of ringtones read from a raw comma-separated resource, plays one at a
 * time on a shared looping MediaPlayer, keeps favorites in shared preferences, and opens a
 * ringtone in RingdroidEditActivity after copying it to external storage. onCreateView loads the
 * list into a static cache, binds a RingtoneAdapter, and builds a new adapter on every search
 * edit. Playback state lives in static fields, so it is shared by every adapter and fragment
 * instance; onStop and onDestroy release the player. Favorite and play clicks act only when
 * AdHelper.showInterstitialAd returns false.
 */
package vgs.com.videogameringtones.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ringdroid.RingdroidEditActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import vgs.com.videogameringtones.R;
import vgs.com.videogameringtones.ads.AdCounter;
import vgs.com.videogameringtones.ads.AdHelper;
import vgs.com.videogameringtones.model.Ringtone;

public class RingtoneListFragment extends Fragment {

	/**
	 * Ringtone the player was last started for; the play handler compares it with the clicked row
	 * to choose between pause or resume and switching tracks.
	 */
	private static Ringtone playingRingtone;
	private static MediaPlayer player = null;
	/**
	 * Set only when the play button pauses the player; a later click resumes or switches only
	 * while this is true.
	 */
	private static boolean paused = false;
	/**
	 * Play button of the row clicked last, set back to the play image when another row is clicked
	 * or the search text changes during playback.
	 */
	private static ImageView playIcon = null;
	private static String playingId = null;
	List<Ringtone> initialRingtones;
	/**
	 * Overwritten by each RingtoneAdapter constructor; every adapter reads this one field, so the
	 * newest adapter's list is what all of them show.
	 */
	List<Ringtone> shownRingtones;
	View rootView;
	private InterstitialAd interstitialAd;
	/**
	 * Static cache filled by loadRingtones; the resource is read again only while it is empty.
	 */
	public static List<Ringtone> allRingtones = new ArrayList<Ringtone>();
	public static EditText searchBox;
	List<Ringtone> filteredRingtones;

	@Override
	public void onResume() {
		super.onResume();
		// The listener is already attached in onCreateView, so clearing the box rebuilds the
		// adapter with the filter reset to empty, which matches every title.
		EditText editText = rootView.findViewById(R.id.searchTones);
		editText.setText("");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater
				.inflate(R.layout.main_fragment, container, false);

		AdHelper.loadBannerAd(rootView.findViewById(R.id.adView));

		// The first load is requested here so an ad may be ready by the first click.
		interstitialAd = new InterstitialAd(getActivity());
		interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		requestAd();

		initialRingtones = loadRingtones();

		final ListView listView = rootView
				.findViewById(R.id.allRingtones);
		listView.setAdapter(new RingtoneAdapter(initialRingtones));

		searchBox = rootView.findViewById(R.id.searchTones);

		searchBox.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Reads the whole box text rather than the changed span, so each edit filters from
				// the full cached list.
				filteredRingtones = filterRingtones(searchBox.getText()
						.toString());
				RingtoneAdapter adapter = new RingtoneAdapter(
						filteredRingtones);
				listView.setAdapter(adapter);
				// The playing row may no longer be on screen after rebinding; only its icon is
				// reset, and playback keeps going.
				if (player != null && player.isPlaying()) {
					playIcon
							.setImageResource(R.drawable.play);
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		return rootView;
	}

	/**
	 * Case-insensitive substring match on titles: "mar" keeps "Super Mario Theme", and an empty
	 * filter keeps all of them.
	 */
	protected List<Ringtone> filterRingtones(String filterText) {
		List<Ringtone> ringtones = loadRingtones();
		List<Ringtone> filteredTones = new ArrayList<Ringtone>();

		for (Ringtone ring : ringtones) {
			if (ring.getTitle().toLowerCase()
					.contains(filterText.toLowerCase()))
				filteredTones.add(ring);
		}

		return filteredTones;
	}

	@Override
	public void onStop() {
		// Releasing and clearing the ids means the next play click takes the branch for a missing
		// player and starts from scratch.
		try {
			if (player != null) {
				player.release();
				player = null;
			}
		} catch (Exception e) {
		}
		playingId = null;
		playingRingtone = null;
		super.onStop();
	}

	/**
	 * Each line is split on commas into id, title and file name; any further fields are ignored.
	 */
	private List<Ringtone> loadRingtones() {
		if (allRingtones == null || allRingtones.size() <= 0) {
			List<Ringtone> ringtones = new ArrayList<Ringtone>();
			InputStream inputStream = null;
			try {
				inputStream = getResources().openRawResource(R.raw.rings);

				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(inputStream));
				String line;
				String[] splitStr;
				Ringtone ring;
				if (inputStream != null) {
					while ((line = bufferedReader.readLine()) != null) {
						splitStr = line.split(",");
						ring = new Ringtone();
						ring.setId(splitStr[0]);
						ring.setTitle(splitStr[1]);
						ring.setFileName(splitStr[2]);
						ringtones.add(ring);
					}
				}
				inputStream.close();

				// Rows are added only after the whole read succeeds, so an exception leaves the
				// cache empty and the next call reads the resource again.
				allRingtones.addAll(ringtones);
			} catch (Exception e) {
			}
		}
		return allRingtones;
	}

	@Override
	public void onDestroy() {
		try {
			if (player != null) {
				player.release();
				player = null;
			}
		} catch (Exception e) {
		}
		playingRingtone = null;
		playingId = null;
		playIcon = null;
		super.onDestroy();
	}

	/**
	 * Favorites are stored as a key mapped to itself, so a missing key means not a favorite.
	 */
	private boolean isFavorite(String id) {
		SharedPreferences preferences = getActivity().getSharedPreferences(
				"favRings", Context.MODE_PRIVATE);
		String value = preferences.getString(id, null);
		if (value == null || value == "")
			return false;
		else
			return true;
	}

	/**
	 * commit writes synchronously, so the next isFavorite call sees the change.
	 */
	protected void addFavorite(String id) {
		SharedPreferences preferences = getActivity().getSharedPreferences(
				"favRings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(id, id);
		editor.commit();
	}

	protected void removeFavorite(String id) {
		SharedPreferences preferences = getActivity().getSharedPreferences(
				"favRings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(id);
		editor.commit();
	}

	class RingtoneAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;

		public RingtoneAdapter(List<Ringtone> ringtones) {

			inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			shownRingtones = ringtones;

		}

		public int getCount() {
			return shownRingtones.size();
		}

		public Object getItem(int position) {
			return shownRingtones.get(position);
		}

		/**
		 * Uses the position as the id, as the list keeps no stable ids.
		 */
		public long getItemId(int position) {

			return position;
		}

		/**
		 * Listeners are attached again on every bind, so recycled rows always refer to the
		 * ringtone now at this position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			if (convertView == null)
				vi = inflater.inflate(R.layout.list_row, null);

			final Ringtone ringtone = shownRingtones.get(position);
			// The raw resource is found by its name, for example "raw/theme" for the file name
			// "theme".
			String fileURL = "raw/" + ringtone.getFileName();
			// getIdentifier returns 0 when no raw resource has that name, and this value is what
			// the play handler passes to MediaPlayer.create.
			final int resId = getResources().getIdentifier(fileURL, null,
					getActivity().getPackageName());

			vi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A copy made earlier is reused; otherwise the raw resource is written to
					// ringtones/<fileName>.mp3 under the storage directory first.
					Uri existinguri = getRingtoneUri(ringtone, getActivity());
					if (existinguri == null) {
						File storageDir = getStorageDir(getActivity());
						String dirPath = storageDir.getAbsolutePath()
								+ "/ringtones";
						String fileName = dirPath + "/" + ringtone.getFileName()
								+ ".mp3";
						if (!new File(dirPath).exists()) {
							new File(dirPath).mkdirs();
						}
						// copy the raw resource into the ringtones folder
						String resName = "raw/" + ringtone.getFileName();
						int resId = getActivity().getResources()
								.getIdentifier(
										resName,
										null,
										getActivity()
												.getApplicationContext()
												.getPackageName());
						InputStream in;
						try {
							in = getActivity().getApplicationContext()
									.getResources().openRawResource(resId);
							FileOutputStream out = null;
							byte[] buff = new byte[1024];
							int read = 0;
							try {
								out = new FileOutputStream(fileName);
								// Copies 1024 bytes per read until read reports no more data.
								while ((read = in.read(buff)) > 0) {
									out.write(buff, 0, read);
								}
							} finally {
								in.close();
								if (out != null)
									out.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
							// A failed copy leaves no partial file and opens no editor.
							new File(fileName).delete();
							return;
						}
					}
					// The path is rebuilt here, whether the copy ran or an earlier one is reused.
					// It is parsed as a bare path with no scheme.
					Uri soundUri = Uri.parse(getStorageDir(getActivity())
							.getAbsolutePath()
							+ "/ringtones/"
							+ ringtone.getFileName() + ".mp3");
					Intent intent = new Intent(getActivity()
							.getApplicationContext(), RingdroidEditActivity.class);
					intent.setData(soundUri);
					startActivity(intent);
				}
			});

			TextView rowText = vi.findViewById(R.id.ringtoneName);
			rowText.setText(ringtone.getTitle());

			final ImageView playButton = vi
					.findViewById(R.id.playpause);

			final ImageView favButton = vi.findViewById(R.id.fav);
			final String ringtoneId = ringtone.getId();

			// The icon is set on every bind because a recycled row may still show the previous
			// ringtone's state.
			if (isFavorite(ringtoneId))
				favButton.setImageResource(R.drawable.fav);
			else
				favButton.setImageResource(R.drawable.nofav);
			favButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!AdHelper.showInterstitialAd(interstitialAd)) {
						// When no ad was shown and none is loaded, a new load is started so a
						// later click can show one.
						if (!interstitialAd.isLoaded()) {
							AdRequest request = new AdRequest.Builder().build();
							interstitialAd.loadAd(request);
						}
						if (isFavorite(ringtoneId)) {
							removeFavorite(ringtoneId);
							favButton.setImageResource(R.drawable.nofav);
						} else {
							addFavorite(ringtoneId);
							favButton.setImageResource(R.drawable.fav);
						}
					}
				}
			});

			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!AdHelper.showInterstitialAd(interstitialAd)) {
						if (!interstitialAd.isLoaded()) {
							AdRequest request = new AdRequest.Builder().build();
							interstitialAd.loadAd(request);
						}
						// Clicking a different row returns the previous row's button to the play
						// image before this row takes over.
						if (playingId != null
								&& !playingId.equals(ringtone.getId()))
							playIcon
									.setImageResource(R.drawable.play);

						// The icon and id are updated before branching, so they follow the last
						// click even when no branch below changes playback.
						playIcon = playButton;
						playingId = ringtone.getId();
						// Cases: same ringtone playing pauses it; another playing is released and
						// replaced; paused resumes the same ringtone or replaces it with a new
						// one; no player creates one; a player that is neither playing nor paused
						// is left alone.
						if (player != null) {
							if (player.isPlaying()) {
								if (playingRingtone.getId().equals(
										ringtone.getId())) {
									playButton
											.setImageResource(R.drawable.play);
									if (player != null) {
										if (player.isPlaying()) {
											player.pause();
											paused = true;
										}
									}
								} else {
									playButton
											.setImageResource(R.drawable.pause);
									if (player != null) {
										if (player.isPlaying()) {
											player.release();
											player = MediaPlayer.create(
													getActivity(), resId);
											player.setLooping(true);
											player.start();
											playingRingtone = ringtone;
										}
									}
								}
							} else {
								if (paused) {
									playButton
											.setImageResource(R.drawable.pause);
									paused = false;
									if (playingRingtone.getId().equals(
											ringtone.getId())) {
										player.start();
									} else {
										player.release();
										player = MediaPlayer.create(
												getActivity(), resId);
										player.setLooping(true);
										player.start();
										playingRingtone = ringtone;
									}
								}
							}
						} else {
							playButton.setImageResource(R.drawable.pause);
							player = MediaPlayer.create(getActivity(), resId);
							player.setLooping(true);
							player.start();
							playingRingtone = ringtone;
						}
					}
				}
			});
			return vi;
		}
	}

	/**
	 * Counts calls in the shared AdCounter.count: calls one to five return false, and from the
	 * sixth on an ad is shown once one is loaded, after which the count resets to 0 and a new ad
	 * is requested.
	 */
	public boolean maybeShowInterstitial() {
		boolean isDisplayed = false;
		AdCounter.count++;
		if (AdCounter.count > 5) {
			if (interstitialAd.isLoaded()) {
				interstitialAd.show();
				isDisplayed = true;
				AdCounter.count = 0;
				AdRequest request = new AdRequest.Builder().build();
				interstitialAd.loadAd(request);
			}
		}
		return isDisplayed;
	}

	/**
	 * Returns a file Uri for the copy made by the row click handler, or null when it has not been
	 * made yet.
	 */
	public static Uri getRingtoneUri(Ringtone ring, Context context) {
		File storageDir = getStorageDir(context);
		String path = storageDir.getPath() + "/ringtones/"
				+ ring.getFileName() + ".mp3";
		File existingmp3 = new File(path);
		if (!existingmp3.exists()) {
			return null;
		}
		return Uri.fromFile(existingmp3);
	}

	/**
	 * Prefers the app-specific external files directory and falls back to the external storage
	 * root when that is unavailable.
	 */
	private static File getStorageDir(Context context) {
		 File storageDir = context.getExternalFilesDir(null);

		if (storageDir == null) {
			storageDir = Environment.getExternalStorageDirectory();
		}
		return storageDir;
	}

	/**
	 * Each call starts a fresh load into the one shared interstitial.
	 */
	private void requestAd() {
		AdRequest request = new AdRequest.Builder().build();
		interstitialAd.loadAd(request);
	}
}
