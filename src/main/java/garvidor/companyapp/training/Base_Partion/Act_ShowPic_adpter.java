/*
 * Shows a list of picture URLs from the Intent as swipeable pages, opening at a chosen page. The
 * Intent carries img_url, an optional img_count that defaults to the list's size, and
 * img_position. The adapter builds a fresh ImageView for each page the pager asks for and starts
 * an asynchronous LoadImage for that page's URL. It removes the view when the pager destroys the
 * page.
 */
package garvidor.companyapp.training.Base_Partion;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.List;

import garvidor.companyapp.training.Component.LoadImage;
import garvidor.companyapp.training.R;

/* the notes' pictures, one a page, opening at the one tapped */
public class Act_ShowPic_adpter extends AppCompatActivity {

    @BindView(R.id.vpShowPic)
    public ViewPager vpShowPic;

    /**
     * Wraps the base context so ViewPump's inflation interceptors apply to this screen's views.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_show_pic);
        // Binds vpShowPic, so it has to follow setContentView, which creates that view.
        ButterKnife.bind(this);

        List<String> img_url = getIntent().getStringArrayListExtra("img_url");
        // Sets the page count; without the extra it equals the number of URLs, so three URLs give
        // three pages.
        int img_count = getIntent().getIntExtra("img_count", img_url.size());
        vpShowPic.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return img_count;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its ImageView itself, so identity is the match.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());
                // The bitmap arrives later on the main thread; until then, or if loading fails,
                // the page is an empty ImageView.
                LoadImage.load(img_url.get(position), imageView::setImageBitmap);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Comes after setAdapter so the page exists; img_position 1 opens on the second picture,
        // and with no extra the first picture opens.
        vpShowPic.setCurrentItem(getIntent().getIntExtra("img_position", 0));
    }
}
