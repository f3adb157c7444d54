package net.zalsano.pipphoto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

class StickerAdapter extends BaseAdapter{
    String[] bucket_images;
    String folder;
    private DisplayImageOptions options;

    public StickerAdapter(Context context, String[] b_images, String fold){
        bucket_images = b_images;
        folder=fold;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return bucket_images.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed, not the file name.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final StickerHolder holder;
        View view = convertView;
        // Only a new view is inflated and tagged; a recycled convertView already carries its
        // holder.
        if (view == null) {
             view = inflater.inflate(R.layout.item_sticker, parent, false);
             holder = new StickerHolder();
             assert view != null;
             holder.imageView = view.findViewById(R.id.item_sticker);
            view.setTag(holder);
        } else {
            holder = (StickerHolder) view.getTag();
        }
        try{
        ImageLoader.getInstance().displayImage("assets://"+folder+bucket_images[position], holder.imageView);
        }
        catch (NullPointerException e){
            e.printStackTrace();
        }
        return view;
    }
    private LayoutInflater inflater;
}
