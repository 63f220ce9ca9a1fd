/*
 * Shows a draggable floating button over the activity's content view that opens a URL in a
 * non-modal web dialog, along with a short-lived text bubble beside it. getInstance keeps one
 * PopView per activity and caches the screen size in static fields. addPopoView inflates the
 * "popo" layout, looks up its parts by resource name and calls addEvent to wire drag and click
 * handling on popo_bar. addPopText shows the bubble on whichever side has room and starts a
 * 10-second timer that hides it. After a drag, the bar snaps partly off screen at the nearest edge
 * and switches to a matching frame animation.
 */
package com.ixnevio.popview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fast.mixsdk.widget.webview.FastWebViewManager;
import com.fast.mixsdk.widget.webview.WebViewDialogConfig;

public class PopView {
    /**
     * Shared across calls and replaced when a different activity is passed.
     */
    private static PopView popView;
    private final Activity activity;
    /**
     * Static and overwritten whenever a new instance is created, so every instance sees the latest
     * real display size in pixels.
     */
    private static int screenWidth = 0;//屏幕宽
    private static int screenHeight = 0;//屏幕高
    /**
     * Guards addPopoView, so a second call only updates url instead of inflating another button;
     * removePopView clears it.
     */
    private boolean popoShow = false;
    private View floatingView = null;
    private View popo_bar = null;
    private TextView textView_left = null;
    private TextView textView_right = null;
    private RelativeLayout relativeLayout;
    private FastImageView imageView = null;
    /**
     * Read when the bar is clicked, so the last URL passed to addPopoView wins even if the button
     * was already showing.
     */
    private String url = "";
    /**
     * Time in ms of the last click that opened the web view; used to drop clicks within 500 ms.
     */
    long clickTime = 0;

    private PopView(Activity activity) {
        this.activity = activity;
    }

    /**
     * A call with another activity, such as one recreated on rotation, replaces the instance, so
     * the button goes on the activity given. Real metrics include the system bars.
     */
    public static PopView getInstance(Activity activity) {
        if (popView == null || popView.activity != activity) {
            popView = new PopView(activity);
            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
        }
        return popView;
    }

    //添加悬浮按钮，点击时打开url
    public void addPopoView(String url) {
        System.out.println("addPopoView url:" + url);
        // Stored before the popoShow check, so repeated calls retarget the button that already
        // exists.
        this.url = url;
        if (popoShow) {
            return;
        }
        popoShow = true;
        //使用一个View作为浮动按钮
        floatingView = LayoutInflater.from(activity).inflate(ResourceUtil.getLayoutId(activity, "popo"), null);
        // Attaching to android.R.id.content places the button above the activity's own layout
        // without changing that layout.
        ViewGroup root = activity.findViewById(android.R.id.content);
        //创建入参 width height
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置位置
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.topMargin = 0; // 距离顶部的距离
        params.rightMargin = 0; // 距离右边的距离
        //添加View悬浮按钮到界面
        root.addView(floatingView, params);
        //获取控件
        popo_bar = activity.findViewById(ResourceUtil.getViewId(activity, "popo_text_bar"));
        textView_left = activity.findViewById(ResourceUtil.getViewId(activity, "popo_text_left"));
        relativeLayout = activity.findViewById(ResourceUtil.getViewId(activity, "popo_relativelayout_right"));
        imageView = activity.findViewById(ResourceUtil.getViewId(activity, "floating_icon"));
        addEvent();
        // Starts with the normal, unrotated frame animation.
        setImageViewAnim("popo_nomal", 0);
    }

    /**
     * Replaces the icon's background with the named drawable, which must be an AnimationDrawable
     * or the cast throws. If the name resolves to 0, the background is cleared, getBackground
     * returns null and nothing else happens. The rotation is applied instantly with zero duration.
     */
    private void setImageViewAnim(String drawableName, int rotation) {
        imageView.setBackgroundResource(ResourceUtil.getDrawableId(activity, drawableName));
        final AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
        if (frameAnimation != null) {
            if (frameAnimation.isRunning()) {
                frameAnimation.stop(); // 停止动画
            }
            imageView.setFrameAnimation(frameAnimation); // 设置新的框架动画
            imageView.animate().rotation(rotation).setDuration(0).start();
            frameAnimation.start();// 启动动画
        }

    }

    /**
     * Does nothing but reset the flag when no button was added; clearing popoShow lets the next
     * addPopoView inflate a new button.
     */
    public void removePopView() {
        System.out.println("removePopView");
        if (floatingView != null) {
            ViewGroup root = activity.findViewById(android.R.id.content);
            root.removeView(floatingView);
        }
        popoShow = false;
    }

    public void addPopText(String text) {
        if (floatingView == null || textView_left == null) {
            System.out.println("floatingView == null addPopText");
            return;
        }
        System.out.println("PopView addPopText:" + text);
        // Each text restarts the 10000 ms hide timer; countdown cancels the previous one.
        countdown(10000);
        int[] location = new int[2];
        // The icon's on-screen x position decides which side the bubble goes.
        imageView.getLocationOnScreen(location);
        //图标不在屏幕右侧，显示右侧弹窗
        if (location[0] < screenWidth * 5 / 6) {
            textView_left.setVisibility(View.GONE);
            //获取图标所在位置
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) popo_bar.getLayoutParams();
            // bar靠上
            if (layoutParams.topMargin < 0) {
                System.out.println("RelativeLayout.ALIGN_PARENT_BOTTOM");
                addTextView_Right(RelativeLayout.ALIGN_PARENT_BOTTOM, text);
            }
            //bar靠下
            else if (layoutParams.topMargin > screenHeight * 5 / 6) {
                System.out.println("RelativeLayout.ALIGN_PARENT_TOP");
                addTextView_Right(RelativeLayout.ALIGN_PARENT_TOP, text);
            }
            //bar居中
            else {
                System.out.println("layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)");
                addTextView_Right(RelativeLayout.CENTER_IN_PARENT, text);
            }
        } else {
            //图标靠屏幕右侧，显示左侧弹窗
            if (textView_right != null) {
                textView_right.setVisibility(View.GONE);
            }
            textView_left.setText(text);
            textView_left.setVisibility(View.VISIBLE);
            // Tapping the left text cancels the timer, hides the text and returns the bar to the
            // right-edge docked position, with 2/5 of the icon off screen.
            textView_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    textView_left.setVisibility(View.GONE);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) popo_bar.getLayoutParams();
                    layoutParams.leftMargin = screenWidth - (imageView.getWidth() * 3 / 5); // 设置新的x坐标
                    popo_bar.setLayoutParams(layoutParams);
                }
            });
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) popo_bar.getLayoutParams();
            // Moves the bar left by the measured text width plus a fifth of the icon to make room
            // for the left text. Example: with a 400 px text, a 100 px icon and a 1920 px screen,
            // leftMargin = 1920 - 400 - 20 = 1500.
            layoutParams.leftMargin = screenWidth - getTextPaintLength(activity) - imageView.getWidth() / 5;
            popo_bar.setLayoutParams(layoutParams);
        }
    }

    /**
     * Rebuilds the right bubble on each call; the old one is removed first, so only one sits in
     * relativeLayout.
     */
    private void addTextView_Right(int verb, String text) {
        if (textView_right != null) {
            relativeLayout.removeView(textView_right);
        }
        textView_right = new TextView(activity);
        textView_right.setText(text);
        textView_right.setTextSize(13);
        textView_right.setTextColor(Color.WHITE);
        // 设置背景为圆角样式
        textView_right.setBackgroundResource(ResourceUtil.getDrawableId(activity, "rounded_corner_background"));
        //限制文本最大行显示
        textView_right.setMaxLines(2);
        // Padding is in pixels, while setTextSize(13) uses sp, its default unit.
        textView_right.setPadding(10, 3, 10, 3);
        textView_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping removes the bubble and nulls the field, so the next addPopText creates a
                // fresh one and the timer's null check skips it.
                textView_right.setVisibility(View.GONE);
                relativeLayout.removeView(textView_right);
                textView_right = null;
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
            }
        });
        // 设置动态布局参数，宽度为200dp
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, activity.getResources().getDisplayMetrics()),
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // verb is a RelativeLayout rule such as ALIGN_PARENT_TOP.
        params.addRule(verb, RelativeLayout.TRUE);
        textView_right.setLayoutParams(params);
        relativeLayout.addView(textView_right);
    }

    /**
     * Estimates the left text's width as 20 digits at 20 sp. scaledDensity converts sp to pixels,
     * so the result grows with the user's font scale.
     */
    private int getTextPaintLength(Activity activity) {
        // 创建一个Paint对象
        Paint paint = new Paint();
        paint.setTextSize(20 * activity.getResources().getDisplayMetrics().scaledDensity);// 根据sp设置字体大小
        // 返回文本的宽度
        return (int) paint.measureText("12345678901234567890");
    }

    private void addFastWebView(String url) {
        // Debounce: with clickTime 1000, a click at 1400 is dropped and one at 1600 opens the
        // page.
        if (System.currentTimeMillis() - clickTime < 500) {
            System.out.println("Click too Fast");
            return;
        }
        clickTime = System.currentTimeMillis();
        WebViewDialogConfig config = new WebViewDialogConfig.Builder()
                .setUrl(url)
                .isModal(false)
                .setOrientation(0) //设置横竖屏
                .showBar(false)  //是否显示标题栏 true:显示
                .setPresetSize("LARGE")
                .setTransparent(true)
                .build();
        // The manager is a shared singleton, so the config must be set before show reads it.
        FastWebViewManager.INSTANCE.setConfig(config);
        FastWebViewManager.INSTANCE.show(activity);
    }

    /**
     * Returns early until addPopoView has inflated the layout and found popo_bar.
     */
    public void addEvent() {
        if (floatingView == null || popo_bar == null) {
            System.out.println("floatingView == null || iconImage == null) addEvent");
            return;
        }
        //设置popo_bar的初始位置
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) popo_bar.getLayoutParams();
        // Puts the bar 100 px below the top of its parent on every call.
        layoutParams.topMargin = 100; // 设置新的y坐标
        popo_bar.setLayoutParams(layoutParams);
        popo_bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击调用网页
                System.out.println("floatingView onClick url :" + url);
                addFastWebView(url);
            }
        });

        // DOWN, MOVE and UP are all consumed here, so the click listener above fires only through
        // performClick on an UP that was not a drag.
        popo_bar.setOnTouchListener(new View.OnTouchListener() {
            // Margins and raw touch position captured at ACTION_DOWN; moves are applied as offsets
            // from these values.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private boolean isDragging = false;


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) popo_bar.getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = layoutParams.leftMargin;
                        initialY = layoutParams.topMargin;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        isDragging = false;
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        //滑动距离超过阈值时开始拖动
                        int deltaX = (int) (event.getRawX() - initialTouchX);
                        int deltaY = (int) (event.getRawY() - initialTouchY);
                        // A slop of more than 10 px on either axis turns a tap into a drag; the
                        // drag animation then stays until release.
                        if (!isDragging && (Math.abs(deltaX) > 10 || Math.abs(deltaY) > 10)) {
                            isDragging = true;
                            setImageViewAnim("popo_drag", 0);
                        }
                        if (isDragging) {
                            layoutParams.leftMargin = initialX + deltaX;
                            layoutParams.topMargin = initialY + deltaY;
                            // 保证views在屏幕内
                            layoutParams.leftMargin = Math.max(0, Math.min(layoutParams.leftMargin, screenWidth - popo_bar.getWidth()));
                            layoutParams.topMargin = Math.max(0, Math.min(layoutParams.topMargin, screenHeight - popo_bar.getHeight()));
                            popo_bar.setLayoutParams(layoutParams); // 更新布局参数
                        }
                        return true; // 表示拖动事件已处理
                    case MotionEvent.ACTION_UP:
                        if (!isDragging) {
                            // 处理单击事件
                            v.performClick();
                        } else {
                            //处理拖拽事件
                            //关闭所有popview
                            if (textView_right != null) {
                                textView_right.setVisibility(View.GONE);
                            }
                            textView_left.setVisibility(View.GONE);
                            // 判断离哪边最近，直接贴边
                            int centerX = layoutParams.leftMargin + popo_bar.getWidth() / 2;
                            int centerY = layoutParams.topMargin + popo_bar.getHeight() / 2;
                            if (centerX < screenWidth / 6) {
                                //图标2/5隐藏在屏幕外
                                layoutParams.leftMargin = -imageView.getWidth() * 2 / 5;
                                setImageViewAnim("popo_round_l", 0);
                            } else if (centerX > screenWidth * 5 / 6) {
                                layoutParams.leftMargin = screenWidth - (imageView.getWidth() * 3 / 5); // 设置新的x坐标
                                setImageViewAnim("popo_round_r", 0);
                            } else if (centerY < screenHeight / 6) {
                                layoutParams.topMargin = -imageView.getHeight() * 2 / 5;
                                setImageViewAnim("popo_round_r", -90);
                            } else if (centerY > screenHeight * 5 / 6) {
                                layoutParams.topMargin = screenHeight - (imageView.getHeight() * 3 / 5);
                                setImageViewAnim("popo_round_l", 0);
                            } else {
                                setImageViewAnim("popo_nomal", 0);
                            }
                            popo_bar.setLayoutParams(layoutParams); // 更新布局参数
                        }
                        return true; // 表示拖动事件已处理

                }

                // Other actions, such as ACTION_CANCEL, are not handled.
                return false;
            }
        });
    }

    /**
     * Shared by addPopText and both text click listeners, so any of them can stop a pending hide.
     */
    private CountDownTimer countDownTimer;

    /**
     * Only one timer runs at a time: the previous one is cancelled before a new one starts. It
     * ticks every second, but only onFinish acts.
     */
    private void countdown(int millis) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        //倒计时
        countDownTimer = new CountDownTimer(millis, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                System.out.println("倒计时结束");
                // A visible left text means the bar was shifted left for it, so on timeout the bar
                // returns to the right-edge dock. The right bubble is only hidden, not removed.
                if (textView_left.getVisibility() == View.VISIBLE) {
                    textView_left.setVisibility(View.GONE);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) popo_bar.getLayoutParams();
                    layoutParams.leftMargin = screenWidth - (imageView.getWidth() * 3 / 5); // 设置新的x坐标
                    popo_bar.setLayoutParams(layoutParams);
                }
                if (textView_right != null) {
                    textView_right.setVisibility(View.GONE);
                }
            }
        }.start();
    }
}
