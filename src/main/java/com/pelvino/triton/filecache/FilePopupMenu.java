package com.pelvino.triton.filecache;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;

/**
 * 自定义弹出菜单类
 */
public class FilePopupMenu implements PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener {

    /**
     * Replaced by a new PopupMenu on every show call. Earlier menus still use this object as their
     * listener.
     */
    private PopupMenu popupMenu = null;
    private Context context;
    private ItemClickCallback callback = null;


    /**
     * 添加菜单项
     * @param menuNames 菜单项的名称
     */
    private void addMenuItems(ArrayList<String> menuNames){
        for (String menuName :
                menuNames) {
            // 将菜单项添加到 popupMenu 菜单中
            popupMenu.getMenu().add(menuName);
        }
    }

    /**
     * 显示菜单
     * @param anchor 菜单锚点
     * @param callback 菜单项点击回调
     * @param menuNames 菜单项的名称
     */
    public void show(Context context, View anchor, ItemClickCallback callback, ArrayList<String> menuNames) {
        // 设置菜单的上下文
        this.context = context;
        // 设置菜单的点击回调
        this.callback = callback;
        // 1. 初始化 PopupMenu 对象
        popupMenu = new PopupMenu(context, anchor);
        // 2. 设置 PopupMenu 的点击和关闭监听
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.setOnDismissListener(this);
        // 3. 添加菜单项
        addMenuItems(menuNames);
        // 4. 显示菜单
        popupMenu.show();
    }

    /**
     * 当菜单中的某个项被点击时的回调，
     * 通过 show 传入的 callback 对象
     * 传递给调用方来处理
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The callback from the latest show call must be non-null. Items are reported by their
        // text, so two items with the same name cannot be told apart.
        this.callback.onItemChosen(item.toString()); // 接口回调
        return true; // 事件消费
    }

    /**
     * 当菜单被关闭时的回调
     */
    @Override
    public void onDismiss(PopupMenu menu) {
    }


    /**
     * 接口，事件传递，由外部实现
     */
    public interface ItemClickCallback {
        void onItemChosen(String itemName);
    }
}
