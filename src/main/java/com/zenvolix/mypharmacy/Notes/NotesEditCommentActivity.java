/*
 * Lets the user edit a note's comment text and a grid of attached image paths, then hand both back
 * to the calling screen. onCreate reads the "Comment" and "ArrayCommentImage" extras and builds
 * one thumbnail per path in the grid, with a trailing add tile. Tapping the add tile opens a
 * gallery pick whose result comes back in onActivityResult and is appended. Tapping a thumbnail
 * goes through ConfirmRemoveImg, which removes it. The path list and the grid's thumbnails are
 * kept in step, and the add tile is shown only while there are fewer than 9 paths. BtnOK_Click
 * returns the list and the edited text with result code 2.
 */
package com.zenvolix.mypharmacy.Notes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.zenvolix.mypharmacy.MyApplication;
import com.zenvolix.mypharmacy.R;

import java.util.ArrayList;

/*
*修改备注
 */
public class NotesEditCommentActivity extends AppCompatActivity {

    /**
     * Starting text from the intent, possibly null; BtnOK_Click reads the EditText instead of this
     * field.
     */
    private String Comment;//备注

    /**
     * Path strings in the same order as the thumbnails; each thumbnail's tag holds its path.
     */
    private ArrayList<String> ArrayCommentImage;//图片列表

    private MyApplication app;//填写的全局变量

    private GridLayout AreaUploadPic;//图片流

    /**
     * Thumbnail edge in dp, turned into pixels by dip2px.
     */
    private final int SizeOfImage=110;//图片大小

    /**
     * Created once by AddImageButton; it is detached from the grid while 9 paths are present and
     * re-attached below that.
     */
    private ImageView imgAdd;//加号图标
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes_edit_comment);

        app=(MyApplication)getApplication();

        Comment=this.getIntent().getStringExtra("Comment");

        // A missing extra gives an empty list; otherwise the extra is copied into a new list that
        // this screen edits.
        if(this.getIntent().getStringArrayListExtra("ArrayCommentImage")==null){
            ArrayCommentImage=new ArrayList<String>();
        }
        else{
            ArrayCommentImage=new ArrayList<String>(this.getIntent().getStringArrayListExtra("ArrayCommentImage"));
        }
        //填写备注内容
        EditText txtComment=(EditText)findViewById(R.id.txtComment);
        txtComment.setText(Comment);



        AreaUploadPic=(GridLayout)findViewById(R.id.AreaUploadPic);

        //添加图片流
        for(int i=0;i<ArrayCommentImage.size();i++){
            ImageView img=new ImageView(NotesEditCommentActivity.this);
            ViewGroup.LayoutParams imgLayout = new ViewGroup.LayoutParams(dip2px(NotesEditCommentActivity.this, SizeOfImage), dip2px(NotesEditCommentActivity.this, SizeOfImage));
            img.setLayoutParams(imgLayout);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setPadding(5,5,5,5);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmRemoveImg(v);
                }
            });
            // The tag is the same String object as the list entry, which the == search in
            // ConfirmRemoveImg matches on.
            img.setTag(ArrayCommentImage.get(i));
            AreaUploadPic.addView(img);

            ImageAware imageAware = new ImageViewAware(img, false);

            if(ArrayCommentImage.get(i).contains("/upload/")){
                ImageLoader.getInstance().displayImage(String.format("http://%s%s",app.getUploadURL(),ArrayCommentImage.get(i)),imageAware);
            }
            else{
                ImageLoader.getInstance().displayImage(ArrayCommentImage.get(i),imageAware);
            }
        }

        //添加图片按钮，已满9张时不显示
        AddImageButton();
        // AddImageButton always attaches the tile, so it is taken out again when the list already
        // holds 9 or more.
        if(ArrayCommentImage.size()>=9){
            AreaUploadPic.removeView(imgAdd);
        }

    }

    /*
*删除图片前的确认
 */
    private void ConfirmRemoveImg(final View v){
        (new AlertDialog.Builder(this)).setTitle("确认").setMessage("确定删除此图片吗？").setPositiveButton("是",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //执行删除
                AreaUploadPic.removeView(v);
                // Compares by reference against the view's tag and removes only the first match.
                for(int i=0;i<ArrayCommentImage.size();i++){
                    if(ArrayCommentImage.get(i)==v.getTag()){
                        ArrayCommentImage.remove(i);
                        break;
                    }
                }
                //少于9张时重新显示添加按钮
                if(imgAdd.getParent()==null){
                    AreaUploadPic.addView(imgAdd);
                }
            }
        }).setNegativeButton("否",null).show();
    }

    /*
 *添加图片按钮
  */
    private void AddImageButton(){
        imgAdd=new ImageView(NotesEditCommentActivity.this);
        ViewGroup.LayoutParams imgLayout = new ViewGroup.LayoutParams(dip2px(NotesEditCommentActivity.this, SizeOfImage), dip2px(NotesEditCommentActivity.this, SizeOfImage));
        imgAdd.setPadding(5,5,5,5);
        imgAdd.setLayoutParams(imgLayout);
        imgAdd.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imgAdd.setImageResource(R.drawable.note_image);
        imgAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 1 is the only code onActivityResult handles.
                startActivityForResult(intent,1);
            }
        });
        AreaUploadPic.addView(imgAdd);
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case 1:
                try{
                    // Only a result carrying a content URI adds a thumbnail.
                    if (data != null && data.getData() != null) {
                        ImageView img=new ImageView(NotesEditCommentActivity.this);
                        ViewGroup.LayoutParams imgLayout = new ViewGroup.LayoutParams(dip2px(NotesEditCommentActivity.this, SizeOfImage), dip2px(NotesEditCommentActivity.this, SizeOfImage));
                        img.setLayoutParams(imgLayout);
                        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        img.setPadding(5,5,5,5);
                        img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ConfirmRemoveImg(v);
                            }
                        });
                        AreaUploadPic.addView(img);

                        Uri uriRet=data.getData();

                        ImageAware imageAware = new ImageViewAware(img, false);
                        ImageLoader.getInstance().displayImage(uriRet.toString(), imageAware);

                        img.setTag(uriRet.toString());

                        ArrayCommentImage.add(uriRet.toString());

                        // The tile is removed and re-added so it stays after the new thumbnail; at
                        // 9 paths it stays out.
                        AreaUploadPic.removeView(imgAdd);
                        if(ArrayCommentImage.size()<9){
                            AreaUploadPic.addView(imgAdd);
                        }

                    }
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 110 dp at density 1.5
        // gives 165.0 + 0.5 = 165.5, which becomes 165.
        return (int) (dpValue * scale + 0.5f);
    }

    /*
*返回
 */
    public void BtnBack_Click(View view){
        // No result is set, so the caller receives the platform's cancelled result.
        this.finish();
    }

    /*
*确认返回值
 */
    public void BtnOK_Click(View view){
        Intent intent=new Intent();

        // The list can mix server paths and picked content URI strings.
        intent.putExtra("ArrayCommentImage",ArrayCommentImage);

        EditText txtComment=(EditText)findViewById(R.id.txtComment);
        String Comment=txtComment.getText().toString();
        intent.putExtra("Comment",Comment);

        // Result code 2 carries both extras back to the caller.
        this.setResult(2,intent);
        this.finish();
    }
}
