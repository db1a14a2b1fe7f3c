/*
 * Provides the settings screen for the date and time stamp on video output: font size through
 * three check boxes, background transparency through a seek bar, and text and background colours
 * through two 8x8 colour palettes. Each control writes its new value to the application's shared
 * preferences as soon as it changes and updates the preview at once, so there is no save step.
 * onCreate reads the same keys back, restores the controls and the preview, then builds the
 * palettes before selecting the stored ids in them. A palette pick goes through the shared
 * brushColor field to an update method that turns it into a "#RRGGBB" string, stores it and
 * recolours the preview.
 */
package net.dalritec.circular.view;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import net.dalritec.circular.CustomApplication;
import net.dalritec.circular.R;
import net.dalritec.circular.color_picker.PaletteFlyoutMenu;

import org.zakariya.flyoutmenu.FlyoutMenuView;

public class SettingVideoOutputDateActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{

    View view;
    RelativeLayout mRlDateBackgroundColor, mRlFontSize, mRlBackgroundColor;
    TextView mTvTime, mTvTransparencyValue;
    SeekBar mSeekBar;
    CustomApplication mCustomApplication;
    FlyoutMenuView paletteFlyoutMenuFontColor, paletteFlyoutMenuBGColor;
    CheckBox mCbSmall, mCbDefault, mCbLarge;
    /**
     * Set by both palette listeners, so it holds the id from whichever palette was picked last.
     */
    int paletteFlyoutMenuSelectionId = 0;
    /**
     * Written by setBrushColor and setBrushColor1 just before their update methods read it back
     * through getBrushColor; brushIsEraser decides which branch those methods take, and with false
     * the colour branch runs.
     */
    int brushColor;
    boolean brushIsEraser;
    float brushSize;
    SwipeRefreshLayout mSwipeRefreshLayout;
    int mFontSize;
    int mTransparency;
    int mTextColor;
    int mBGColor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_video_ouput_date);
        mCustomApplication = (CustomApplication)getApplicationContext();
        paletteFlyoutMenuFontColor = findViewById(R.id.paletteFlyoutMenu);
        paletteFlyoutMenuBGColor = findViewById(R.id.paletteFlyoutMenu2);

        mCbSmall = findViewById(R.id.cbFontSizeEx1);
        mCbDefault = findViewById(R.id.cbFontSizeEx2);
        mCbLarge = findViewById(R.id.cbFontSizeEx3);
        mRlDateBackgroundColor = findViewById(R.id.rlDateBackgroundColor);
        mTvTime = findViewById(R.id.tvTime);
        mTvTransparencyValue = findViewById(R.id.tvCurrentTranparency);
        mSeekBar = findViewById(R.id.bufferSeekBar);
        mSwipeRefreshLayout = findViewById(R.id.swipe_layout);
        mRlFontSize = findViewById(R.id.rlFontSize);
        mRlBackgroundColor = findViewById(R.id.rlBackgroundColor);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mTvTime.setText("yyyy-MM-dd HH:mm:ss.SSS");

        view = getWindow().getDecorView();
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(Color.parseColor("#f2f2f2"));

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            actionBar.setTitle(Html.fromHtml("<font color='#000000'>"+getResources().getString(R.string.textSetting)+"</font>"));
        }

        // The key "tranparency" is spelled the same way in the seek bar listener; if only one of
        // them changes, the stored value is no longer found and the default of 100 returns.
        mFontSize =  mCustomApplication.getPref().getInt("fontSize", 2);
        mTransparency = mCustomApplication.getPref().getInt("tranparency", 100);
        // Palette item ids are the positions 0 to 63 in the 8x8 grid. The defaults are the white
        // (0x38, row 7 column 0) and the black (0x00) of the grey column, the colours below.
        mTextColor =  mCustomApplication.getPref().getInt("textColor",0x38);
        mBGColor = mCustomApplication.getPref().getInt("BGColor", 0x00);
        // Each colour is stored twice: the palette id only restores which swatch is highlighted,
        // while this hex string is what recolours the preview, so both are written on every pick.
        mStrTextColor = mCustomApplication.getPref().getString("strTextColor", "#FFFFFF");
        mStrBGColor = mCustomApplication.getPref().getString("strBGColor", "#000000");

        // Only 1 and 2 have their own box; any other stored value, including 3, checks the large
        // box.
        if(mFontSize == 1){//smalll
            mCbSmall.setChecked(true);
        }else if (mFontSize == 2){//default
            mCbDefault.setChecked(true);
        }else{
            mCbLarge.setChecked(true);
        }
        // Listeners are attached first and both palettes are filled next, so the item lists exist
        // before the stored ids are selected at the end of this method.
        onUIListener();
        configurePaletteFlyoutMenuFontColor();
        configurePaletteFlyoutMenuBGColor();
        mSeekBar.setProgress(mTransparency);
        mTvTransparencyValue.setText(""+mTransparency);
        mRlDateBackgroundColor.setBackgroundColor(Color.parseColor(mStrBGColor));
        mTvTime.setTextColor(Color.parseColor(mStrTextColor));
        // The stored value becomes an alpha of value / 100, so a stored 40 shows the layout at
        // alpha 0.4.
        mRlDateBackgroundColor.setAlpha((mTransparency) / 100.f);

        // The sizes are in sp and must match the ones the check box listeners set: 10 small, 12
        // default, 15 large.
        if(mFontSize == 1){
            mTvTime.setTextSize(10);
        }else if(mFontSize == 2){
            mTvTime.setTextSize(12);
        }else{
            mTvTime.setTextSize(15);
        }
        paletteFlyoutMenuFontColor.setSelectedMenuItemById(mTextColor);
        paletteFlyoutMenuBGColor.setSelectedMenuItemById(mBGColor);

    }

    /**
     * Attaches the seek bar and font size listeners; each one saves its value and updates the
     * preview straight away.
     */
    public void onUIListener(){

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                // The label and alpha update is posted to the UI thread, but the preference write
                // below runs directly in the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTvTransparencyValue.setText(String.valueOf(progress));
                        mRlDateBackgroundColor.setAlpha(progress / 100.f);
                    }
                });

                // Every progress step is written with apply(), so dragging the bar saves each
                // value in turn and the last one wins.
                SharedPreferences.Editor editor = mCustomApplication.getPref().edit();
                editor.putInt("tranparency", progress);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Clicking a check box toggles it before this listener runs, so a click on the box that is
        // already checked would clear it; setting it back to true keeps exactly one size checked.
        mCbSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCbSmall.setChecked(true);
                mCbDefault.setChecked(false);
                mCbLarge.setChecked(false);
                SharedPreferences.Editor editor = mCustomApplication.getPref().edit();
                editor.putInt("fontSize", 1);
                editor.apply();
                mTvTime.setTextSize(10);
            }
        });
        mCbDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCbSmall.setChecked(false);
                mCbDefault.setChecked(true);
                mCbLarge.setChecked(false);
                SharedPreferences.Editor editor = mCustomApplication.getPref().edit();
                editor.putInt("fontSize", 2);
                editor.apply();
                mTvTime.setTextSize(12);
            }
        });
        mCbLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCbSmall.setChecked(false);
                mCbDefault.setChecked(false);
                mCbLarge.setChecked(true);
                SharedPreferences.Editor editor = mCustomApplication.getPref().edit();
                editor.putInt("fontSize", 3);
                editor.apply();
                mTvTime.setTextSize(15);
            }
        });
    }

    /**
     * Every menu item, including the home-up arrow set in onCreate, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the text colour palette with 64 swatches and saves the picked swatch's id and colour.
     * The id of each swatch is its index h * 8 + s. For example, h = 2 and s = 4 gives hue 90,
     * saturation 1 and lightness 0.5, with id 20.
     */
    void configurePaletteFlyoutMenuFontColor() {

        final float[] hsl = { 0, 0, 0 };
        // Uses a fixed 4 dp margin, converted to pixels, only when the view already has a positive
        // item margin; otherwise swatches have no margin.
        final float itemMargin = (paletteFlyoutMenuFontColor.getItemMargin() > 0) ?  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()) : 0;
        paletteFlyoutMenuFontColor.setLayout(new FlyoutMenuView.GridLayout(8, 0));

        List<FlyoutMenuView.MenuItem> items = new ArrayList<>();
        for (int h = 0; h < 8; h++) {
            // Hue steps by 45 degrees: 0, 45, 90 and so on up to 315.
            hsl[0] = ((float) h / 8) * 360f;
            for (int s = 0; s < 8; s++) {
                // The first swatch of each row ignores the hue and is grey with lightness h / 7.
                // This gives a ramp from black at h = 0 to white at h = 7.
                if (s == 0) {
                    hsl[1] = 0;
                    hsl[2] = (float) h / 7;
                } else {
                    // The other seven swatches are fully saturated with lightness s / 8, from
                    // 0.125 up to 0.875.
                    hsl[1] = 1f;
                    hsl[2] = (float) s / 8;
                }
                // items.size() before the add equals the swatch's position, which is the id that
                // is saved and later passed to setSelectedMenuItemById.
                items.add(new PaletteFlyoutMenu.MenuItem(items.size(), ColorUtils.HSLToColor(hsl), itemMargin));
            }
        }
        paletteFlyoutMenuFontColor.setAdapter(new FlyoutMenuView.ArrayAdapter(items));

        final float swatchInset = getResources().getDimension(R.dimen.palette_swatch_inset);
        final PaletteFlyoutMenu.ButtonRenderer renderer = new PaletteFlyoutMenu.ButtonRenderer(swatchInset);

        paletteFlyoutMenuFontColor.setButtonRenderer(renderer);
        // On a pick, the button renderer shows the new colour, the preview text is recoloured
        // through setBrushColor, and the id is saved under "textColor".
        paletteFlyoutMenuFontColor.setSelectionListener(new FlyoutMenuView.SelectionListener() {
            @Override
            public void onItemSelected(FlyoutMenuView menu, FlyoutMenuView.MenuItem item) {
                paletteFlyoutMenuSelectionId = item.getId();
                int color = ((PaletteFlyoutMenu.MenuItem) item).getColor();

                renderer.setCurrentColor(color);
                setBrushColor(color);

                SharedPreferences.Editor editor = mCustomApplication.getPref().edit();
                editor.putInt("textColor", item.getId());
                editor.apply();
            }

            @Override
            public void onDismissWithoutSelection(FlyoutMenuView menu) {

            }
        });
    }

    /**
     * Builds the same 64 swatches as the text palette, so the ids mean the same colours in both.
     * The only differences are the "BGColor" key and the fact that a pick recolours the preview
     * background through setBrushColor1.
     */
    void configurePaletteFlyoutMenuBGColor() {

        final float[] hsl = { 0, 0, 0 };
        final float itemMargin = (paletteFlyoutMenuBGColor.getItemMargin() > 0) ?  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()) : 0;
        paletteFlyoutMenuBGColor.setLayout(new FlyoutMenuView.GridLayout(8, 0));

        List<FlyoutMenuView.MenuItem> items = new ArrayList<>();
        for (int h = 0; h < 8; h++) {
            hsl[0] = ((float) h / 8) * 360f;
            for (int s = 0; s < 8; s++) {
                if (s == 0) {
                    hsl[1] = 0;
                    hsl[2] = (float) h / 7;
                } else {
                    hsl[1] = 1f;
                    hsl[2] = (float) s / 8;
                }
                items.add(new PaletteFlyoutMenu.MenuItem(items.size(), ColorUtils.HSLToColor(hsl), itemMargin));
            }
        }
        paletteFlyoutMenuBGColor.setAdapter(new FlyoutMenuView.ArrayAdapter(items));

        final float swatchInset = getResources().getDimension(R.dimen.palette_swatch_inset);
        final PaletteFlyoutMenu.ButtonRenderer renderer = new PaletteFlyoutMenu.ButtonRenderer(swatchInset);

        paletteFlyoutMenuBGColor.setButtonRenderer(renderer);
        paletteFlyoutMenuBGColor.setSelectionListener(new FlyoutMenuView.SelectionListener() {
            @Override
            public void onItemSelected(FlyoutMenuView menu, FlyoutMenuView.MenuItem item) {
                paletteFlyoutMenuSelectionId = item.getId();
                int color = ((PaletteFlyoutMenu.MenuItem) item).getColor();

                renderer.setCurrentColor(color);
                setBrushColor1(color);

                SharedPreferences.Editor editor = mCustomApplication.getPref().edit();
                editor.putInt("BGColor", item.getId());
                editor.apply();
            }

            @Override
            public void onDismissWithoutSelection(FlyoutMenuView menu) {

            }
        });

    }

    /**
     * Entry point for text colour picks: stores the colour in the shared field and then applies it
     * through updateBrushStateTextView.
     */
    public void setBrushColor(int brushColor){
        this.brushColor = brushColor;
        updateBrushStateTextView();
    }


    /**
     * Filled from preferences in onCreate and replaced on every pick; these strings are what
     * Color.parseColor turns back into colours.
     */
    String mStrTextColor, mStrBGColor;
    void updateBrushStateTextView() {
        String brushSizeStr = String.format("%.2f", getBrushSize());
        if (isBrushEraser()){
            Log.d("yot132", "Eraser size: " + brushSizeStr);
        }else{
            // Masking with 0xFFFFFF drops the alpha byte, so 0xFF80FF00 becomes "#80FF00". The
            // stored string is therefore always opaque and six hex digits long.
            String brushColorStr = String.format("#%06X", 0xFFFFFF & getBrushColor());
            Log.d("yot132", "Brush size: " + brushSizeStr + " color: " + brushColorStr);
            mStrTextColor = brushColorStr;
            SharedPreferences.Editor editor = mCustomApplication.getPref().edit();
            editor.putString("strTextColor", mStrTextColor);
            editor.apply();
            mTvTime.setTextColor(Color.parseColor(mStrTextColor));
        }
    }

    /**
     * Background counterpart of setBrushColor; it shares the same brushColor field and applies it
     * through updateBrushStateTextView1.
     */
    public void setBrushColor1(int brushColor){
        this.brushColor = brushColor;
        updateBrushStateTextView1();
    }
    void updateBrushStateTextView1() {
        String brushSizeStr = String.format("%.2f", getBrushSize());
        if (isBrushEraser()){
            Log.d("yot132", "Eraser size: " + brushSizeStr);
        }else{
            // Formats the colour the same way as the text colour, but stores it under "strBGColor"
            // and paints the preview background with it.
            String brushColorStr = String.format("#%06X", 0xFFFFFF & getBrushColor());
            Log.d("yot132", "Brush size: " + brushSizeStr + " color: " + brushColorStr);
            mStrBGColor = brushColorStr;
            SharedPreferences.Editor editor = mCustomApplication.getPref().edit();
            editor.putString("strBGColor", mStrBGColor);
            editor.apply();
            mRlDateBackgroundColor.setBackgroundColor(Color.parseColor(mStrBGColor));
        }
    }

    public float getBrushSize(){
        return brushSize;
    }

    public boolean isBrushEraser(){
        return brushIsEraser;
    }

    public int getBrushColor(){
        return brushColor;
    }

    /**
     * Pull to refresh reloads nothing. A background thread waits 1400 ms and then hides the
     * spinner on the UI thread.
     */
    @Override
    public void onRefresh() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        }).start();
    }
}
