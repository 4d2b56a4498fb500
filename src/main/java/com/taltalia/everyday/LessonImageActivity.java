/*
 * Shows one lesson image handed over in the launching intent, shows a placeholder when none was
 * passed, and closes when the image is tapped.
 */
package com.taltalia.everyday;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.taltalia.coach.LessonImage;
import com.taltalia.everyday.session.ImageLoader;
import com.taltalia.everyday.user.fitting.R;

/**
 * 查看图片的界面
 */
public class LessonImageActivity extends CommonActionBarActivity {

    /**
     * 需要显示的图片信息
     */
    private LessonImage lessonImage;

    /**
     * 用于显示图片的view
     */
    private ImageView imageView;

    /**
     * 从Intent中抓取数据
     */
    private void readIntentExtras() {
        // Stays null when the intent has no lesson_image_data extra; loadImage then shows the
        // placeholder.
        lessonImage = (LessonImage) getIntent().getSerializableExtra("lesson_image_data");
    }

    /**
     * 初始化设置显示view
     */
    private void setupViews() {
        setupTitle();
        initViews();
    }

    /**
     * 绑定事件处理机制
     */
    private void bindListeners() {
        setCloseListener();
    }

    /**
     * 设定标题
     */
    private void setupTitle() {
        setTitle(R.string.text_lesson_image);
    }

    /**
     * 加载显示的view
     */
    private void initViews() {
        imageView = (ImageView) findViewById(R.id.iv_lesson_image);
        loadImage();
    }

    /**
     * 点击图片时关闭界面
     */
    private void setCloseListener() {
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 加载图片，没有图片信息时显示默认图片
     */
    private void loadImage() {
        if (lessonImage != null) {
            ImageLoader.getInstance().displayDefault(lessonImage.getImagePath(),
                    lessonImage.getImageUrl(), getBaseContext(), imageView);
        } else {
            imageView.setImageResource(R.mipmap.iv_not_loading_image);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_image);
        // Order matters: the layout must be set before views are found, the extra must be read
        // before loadImage uses it, and imageView must be found before bindListeners attaches the
        // close click.
        readIntentExtras();
        setupViews();
        bindListeners();
    }

}
