/*
 * Hosts one fragment at a time in R.id.activity_main and tags each with its class name, so that
 * the current screen can be found later with findFragmentByTag.
 */
package vgs.com.videogameringtones;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import vgs.com.videogameringtones.list.FavouritesFragment;
import vgs.com.videogameringtones.list.RingtoneListFragment;

/**
 * Starts on the ringtone list; the options menu switches between the list and the favourites, each
 * replacing the content of R.id.activity_main.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A null bundle means a first start; on recreation the fragment manager restores the
        // earlier fragment itself, and adding another here would stack a second list on top of it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_main, new RingtoneListFragment(), RingtoneListFragment.class.getName()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment;
        if (item.getItemId() == R.id.ringtones) {
            fragment = new RingtoneListFragment();
        } else if (item.getItemId() == R.id.favourites) {
            fragment = new FavouritesFragment();
        } else {
            // Any other item, such as one added by the framework, goes to the default handling and
            // is not consumed here.
            return super.onOptionsItemSelected(item);
        }
        // replace drops whichever fragment is showing, so tapping the current screen's item builds
        // a fresh instance rather than keeping the old one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_main, fragment, fragment.getClass().getName()).commit();
        return true;
    }
}
