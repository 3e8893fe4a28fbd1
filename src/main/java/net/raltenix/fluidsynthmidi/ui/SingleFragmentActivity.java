package net.raltenix.fluidsynthmidi.ui;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import net.raltenix.fluidsynthmidi.R;

/**
 * An activity that holds one fragment in R.id.container. Subclasses add it on a fresh start; after
 * recreation the fragment manager brings it back.
 */
public abstract class SingleFragmentActivity<T extends Fragment> extends AppCompatActivity {

    protected abstract T createFragment();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
    }

    /**
     * The fragment in the container, or null before it is added.
     */
    @SuppressWarnings("unchecked")
    protected T getFragment() {
        return (T) getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected void addFragment(T fragment) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment)
                .commit();
    }

    protected boolean isFragmentCreated() {
        return getFragment() != null;
    }
}
