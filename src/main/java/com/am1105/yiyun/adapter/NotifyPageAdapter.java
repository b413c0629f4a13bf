/*
 * Binds one notification per row: title, publish date, content and an unread dot.
 */
package com.am1105.yiyun.adapter;

import com.am1105.yiyun.R;
import com.am1105.yiyun.bean.NotifyBean;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class NotifyPageAdapter  extends BaseQuickAdapter {

    @Override
    protected void convert(BaseViewHolder baseViewHolder, Object o) {
        bindNotify(baseViewHolder, (NotifyBean.DataDTO.Notify) o);
    }

    public NotifyPageAdapter(int layoutResId, List data) {
        super(layoutResId, data);
    }

    protected void bindNotify(BaseViewHolder baseViewHolder, NotifyBean.DataDTO.Notify notify) {
        baseViewHolder.setText(R.id.title,notify.getTitle());
        // Keeps only the text before the first space, so a value such as "D T" shows "D"; a value
        // without a space is shown whole.
        baseViewHolder.setText(R.id.time,notify.getPublishDatetime().split(" ")[0]);
        baseViewHolder.setText(R.id.content,notify.getContent());
        // The red dot is visible only while isRead is false.
        baseViewHolder.setGone(R.id.redPoint,!notify.isRead);

    }
}
