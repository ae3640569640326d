/*
 * Shows the user's favourite ringtones as a list. It takes the catalogue from
 * RingtoneListFragment.allRingtones, parsing a raw CSV resource when that list is empty, and keeps
 * entries whose id is a key in the "favRings" preferences. In each row, tapping the row copies the
 * ringtone's raw mp3 to external storage if needed and opens RingdroidEditActivity on that file.
 * The play button drives one looping MediaPlayer kept in static fields, and the heart removes the
 * favourite and swaps in a new instance of this fragment. Before the play and heart actions, an
 * interstitial may be shown, and the tap is then consumed by the ad.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ringdroid.RingdroidEditActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import vgs.com.videogameringtones.R;
import vgs.com.videogameringtones.ads.AdCounter;
import vgs.com.videogameringtones.ads.AdHelper;
import vgs.com.videogameringtones.model.Ringtone;

public class FavouritesFragment extends Fragment {

    /**
     * Filled in onCreateView before the adapter is attached, because the adapter reads its count
     * and rows from this list by position.
     */
    List<Ringtone> ringtones;
    /**
     * These statics outlive a single fragment; onDestroy releases the player and clears the
     * current ringtone, id and icon.
     */
    private static MediaPlayer mediaPlayer = null;
    private static boolean paused = false;
    private static ImageView playIcon = null;
    private static Ringtone currentRingtone;
    private static String currentId = null;

    /**
     * Created and first loaded in onCreateView; the click handlers pass it to AdHelper and request
     * a new ad whenever it is not loaded.
     */
    private InterstitialAd interstitialAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.favourites_fragment, container, false);
        AdView adView = rootView.findViewById(R.id.adView);
        AdHelper.loadBannerAd(adView);

        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        loadInterstitialAd();

        // Uses the freshly inflated root view's window token to ask the input manager to hide any
        // soft keyboard.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

        // Must run before setAdapter, since getCount reads this field.
        ringtones = loadFavourites();

        ListView ringtoneListView = rootView.findViewById(R.id.favRIngtones);
        ringtoneListView.setAdapter(new RingtoneAdapter());

        return rootView;
    }

    /**
     * Keeps catalogue order, not preference order: catalogue a, b, c with favourite keys c and a
     * gives [a, c]. Keys with no matching catalogue id are dropped.
     */
    private List<Ringtone> loadFavourites(){

        List<Ringtone> favouriteRings = new ArrayList<Ringtone>();

        List<Ringtone> allRings = RingtoneListFragment.allRingtones;

        // An empty shared catalogue means it has not been filled yet, so the raw resource is
        // parsed here and published back to it.
        if (allRings.size() == 0) {
            allRings = loadAllRingtones();
        }

        HashSet<String> ringtoneIds = loadFavouriteIds();

        // With no favourite ids the catalogue is not scanned and an empty list is returned.
        if(ringtoneIds.size() > 0){

            for(Ringtone ringtone : allRings){

                if(ringtoneIds.contains(ringtone.getId())){
                    favouriteRings.add(ringtone);
                }
            }
        }

        return favouriteRings;
    }

    /**
     * Only the preference keys count here; their values are ignored, whereas isFavourite also
     * requires a string value under the key.
     */
    private HashSet<String> loadFavouriteIds() {

        HashSet<String> ids = new HashSet<String>();
        SharedPreferences prefs  = getActivity().getSharedPreferences("favRings", Context.MODE_PRIVATE);
        if(prefs!=null){
            Map<String, ?> items = prefs.getAll();
            if(items!=null && !items.isEmpty()){
                Set<String> favs = items.keySet();
                if(favs!=null && !favs.isEmpty()){
                    ids.addAll(favs);
                }
            }
        }

        return ids;
    }

    /**
     * Each line of the raw "rings" resource is split on commas into id, title and fileName, e.g.
     * "7,Theme,theme" gives id "7", title "Theme", fileName "theme". Each line needs at least
     * three fields, and any further fields are ignored.
     */
    private List<Ringtone> loadAllRingtones() {

        List<Ringtone> ringtones = new ArrayList<Ringtone>();

        InputStream inputStream = getResources().openRawResource(R.raw.rings);
        BufferedReader reader =
        new BufferedReader(new InputStreamReader(inputStream));

        String line = null;
        // If reading fails, the lines parsed before the IOException are kept and still published.
        try {

            if (inputStream != null) {
                while ((line = reader.readLine()) != null) {
                    String[] data = line.split(",");
                    Ringtone ring = new Ringtone();
                    ring.setId(data[0]);
                    ring.setTitle(data[1]);
                    ring.setFileName(data[2]);
                    ringtones.add(ring);
                }
            }
            inputStream.close();
        } catch (IOException e) {

        }

        // Replaces the shared catalogue's contents so later calls and other fragments reuse this
        // parse.
        RingtoneListFragment.allRingtones.clear();
        RingtoneListFragment.allRingtones.addAll(ringtones);
        return ringtones;
    }

    /**
     * One row per favourite; the item id is simply the row position.
     */
    class RingtoneAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;

        public RingtoneAdapter(){
            inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return ringtones.size();
        }


        @Override
        public Object getItem(int position) {
            return ringtones.get(position);
        }


        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated only when none is recycled, so the title, icons and every
            // listener are set again on each call, because a recycled row may have shown another
            // ringtone.
            View vi=convertView;
            if(convertView==null) {
                vi = inflater.inflate(R.layout.list_row, null);
            }
            final Ringtone ringtone = ringtones.get(position);
            vi.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {

                    // Frees a playing preview before opening the editor; a paused player is left
                    // as it is.
                    if(mediaPlayer != null && mediaPlayer.isPlaying()){
                        mediaPlayer.pause();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }

                    // A non-null URI means the mp3 is already in storage, so the copy is skipped.
                    Uri uri = getRingtoneUri(ringtone, getActivity());
                    if(uri == null){

                        // Copy the raw resource to storage so the editor can open it as a file
                        String path = getRingtoneDir(getActivity()).getAbsolutePath() + "/ringtones";
                        String file = path + "/" + ringtone.getFileName() + ".mp3";
                        if (!new File(path).exists()){
                            new File(path).mkdirs();
                        }
                        // The raw resource is looked up by name at run time, e.g. fileName "theme"
                        // becomes "raw/theme" in this app's package; an unknown name yields id 0,
                        // and openRawResource then throws into the catch below.
                        String rName = "raw/" + ringtone.getFileName();
                        int rId = getActivity().getResources().getIdentifier(rName, null, getActivity().getApplicationContext().getPackageName());

                        try
                        {
                            InputStream ins = getActivity().getApplicationContext().getResources().openRawResource(rId);
                            OutputStream ous = null;
                            byte[] buff = new byte[1024];
                            int len;
                            try
                            {
                                ous = new FileOutputStream(file);
                                // Copies in 1 KB chunks until read stops returning a positive
                                // count.
                                while((len=ins.read(buff))>0)
                                {
                                    ous.write(buff,0,len);
                                }
                            }
                            finally
                            {
                                // Both streams are closed whether or not the copy finished.
                                ins.close();
                                if(ous != null){
                                    ous.close();
                                }
                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            // No partial copy is kept, and the editor is not opened without one.
                            new File(file).delete();
                            return;
                        }
                    }

                    // Recomputed here because the earlier variables are scoped inside the if; it
                    // names the same location the copy writes to.
                    String path = getRingtoneDir(getActivity()).getAbsolutePath() + "/ringtones";
                    String file = path + "/" + ringtone.getFileName() + ".mp3";

                    // A bare path parsed as a URI has no scheme, so the editor receives the file
                    // path as the intent's data.
                    Uri rUri = Uri.parse(file);
                    Intent intent = new Intent(getActivity().getApplicationContext(), RingdroidEditActivity.class);
                    intent.setData(rUri);
                    startActivity(intent);
                }
            });
            ((TextView) vi.findViewById(R.id.ringtoneName)).setText(ringtone.getTitle());
            final ImageView playPause = vi.findViewById(R.id.playpause);
            final ImageView favIcon = vi.findViewById(R.id.fav);

            // Resolved once per bind and captured by the play listener below.
            final int ringResource = getResources().getIdentifier("raw/" + ringtone.getFileName(), null, getActivity().getPackageName());

            final String id = ringtone.getId();
            if(isFavourite(id)){
                favIcon.setImageResource(R.drawable.fav);
            } else{
                favIcon.setImageResource(R.drawable.nofav);
            }
            favIcon.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // When the interstitial is shown, this tap does nothing else, and the user
                    // must tap again to remove the favourite.
                    boolean isFsDisplayed = AdHelper.showInterstitialAd(interstitialAd);
                    if(!isFsDisplayed){

                        // Requests another ad so a later tap can show one.
                        if(!interstitialAd.isLoaded()){
                            AdRequest adRequest = new AdRequest.Builder().build();
                            interstitialAd.loadAd(adRequest);
                        }

                        removeFavourite(id);
                        favIcon.setImageResource(R.drawable.nofav);
                        // A new fragment instance reruns onCreateView, which rebuilds the list
                        // without the removed entry.
                        reopenFragment();
                    }
                }
            });

            playPause.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    boolean isFsDisplayed = AdHelper.showInterstitialAd(interstitialAd);
                    if(!isFsDisplayed){
                        if(!interstitialAd.isLoaded()){
                            AdRequest adRequest = new AdRequest.Builder().build();
                            interstitialAd.loadAd(adRequest);
                        }

                        // playIcon is static, so the previously active row gets its play icon back
                        // when another ringtone is chosen.
                        if(currentId != null && !currentId.equals(ringtone.getId())){
                            playIcon.setImageResource(R.drawable.play);
                        }
                        playIcon = playPause;
                        currentId = ringtone.getId();
                        // Three cases: something playing, a paused player, or no player. E.g. A
                        // playing and A tapped pauses it and sets paused; tapping A again resumes
                        // it; tapping B while A is paused releases A and starts B.
                        if(mediaPlayer != null && mediaPlayer.isPlaying()){
                            if(currentRingtone.getId().equals(ringtone.getId())){
                                playPause.setImageResource(R.drawable.play);
                                if(mediaPlayer != null && mediaPlayer.isPlaying()){
                                    mediaPlayer.pause();
                                    paused = true;
                                }
                            }else{
                                playPause.setImageResource(R.drawable.pause);
                                if(mediaPlayer != null && mediaPlayer.isPlaying()){
                                    mediaPlayer.release();
                                    mediaPlayer = MediaPlayer.create(getActivity(), ringResource);
                                    mediaPlayer.setLooping(true);
                                    mediaPlayer.start();
                                    currentRingtone = ringtone;
                                }
                            }
                        }else if(mediaPlayer != null && paused) {
                            playPause.setImageResource(R.drawable.pause);
                            paused = false;
                            if(currentRingtone.getId().equals(ringtone.getId())){
                                mediaPlayer.start();
                            }else{
                                mediaPlayer.release();
                                mediaPlayer = MediaPlayer.create(getActivity(), ringResource);
                                mediaPlayer.setLooping(true);
                                mediaPlayer.start();
                                currentRingtone = ringtone;
                            }
                        }else if(mediaPlayer == null){
                            playPause.setImageResource(R.drawable.pause);
                            mediaPlayer = MediaPlayer.create(getActivity(), ringResource);
                            mediaPlayer.setLooping(true);
                            mediaPlayer.start();
                            currentRingtone = ringtone;
                        }
                    }
                }
            });

            return vi;
        }
    }


    /**
     * A row counts as a favourite only when a string value is stored under its id in "favRings".
     */
    private boolean isFavourite(String id){

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("favRings", Context.MODE_PRIVATE);
        String val =  sharedPreferences.getString(id, null);
        return (val != null) && (val != "");
    }

    /**
     * commit writes synchronously, so the preferences already lack the id when reopenFragment's
     * new instance reads them.
     */
    protected void  removeFavourite(String id){

        SharedPreferences prefs  = getActivity().getSharedPreferences("favRings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(id);
        editor.commit();
    }

    /**
     * Replaces whatever occupies activity_main with a new instance, tagged with this class's name.
     */
    private void reopenFragment(){
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.activity_main, new FavouritesFragment(), FavouritesFragment.class.getName()).commit();
    }

    /**
     * The player and row state are static, so they are released and cleared here; any exception
     * from release is ignored.
     */
    @Override
    public void onDestroy(){
        try{
            if(mediaPlayer != null){
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }catch(Exception e){

        }
        currentRingtone = null;
        currentId = null;
        playIcon = null;
        super.onDestroy();
    }

    /**
     * Increments the shared AdCounter.count. Once the count exceeds 5 and an ad is loaded, e.g.
     * six calls after a reset to 0, it shows the ad, resets the count and requests the next one,
     * then returns true.
     */
    public boolean maybeShowInterstitial(){
        AdCounter.count++;
        boolean isFsDisplayed = false;

        if(AdCounter.count > 5 && interstitialAd.isLoaded()){
            interstitialAd.show();
            AdCounter.count = 0;

            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            isFsDisplayed = true;
        }

        return isFsDisplayed;
    }

    /**
     * Returns a file URI for <dir>/ringtones/<fileName>.mp3 only if that copy exists, and null
     * otherwise.
     */
    public static Uri getRingtoneUri(Ringtone ringtone, Context context){

        String path = getRingtoneDir(context).getPath() + "/ringtones/" + ringtone.getFileName() + ".mp3";
        return (new File(path).exists()) ? Uri.fromFile(new File(path)) : null;
    }

    /**
     * Prefers the app-specific external files directory, which is null when external storage is
     * unavailable, and falls back to the external storage root.
     */
    private static File getRingtoneDir(Context context){

        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = Environment.getExternalStorageDirectory();
        }
        return dir;
    }

    /**
     * Requests a default ad; the fragment calls this once in onCreateView.
     */
    private void loadInterstitialAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }
}
