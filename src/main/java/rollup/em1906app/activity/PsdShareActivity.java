/*
 * Shows one code entry from the psdBean extra together with the lock from the device extra, and
 * shares a text version of it by SMS or as a plain-text send to a single named messaging package.
 * The on-screen text is built once in onCreate. Each share button rebuilds its own text from the
 * same fields, adding a title and a closing note and leaving out the entry name.
 */
package rollup.em1906app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import rollup.em1906app.R;
import rollup.em1906app.bean.LockDevice;
import rollup.em1906app.bean.PsdBean;

public class PsdShareActivity extends BlueBaseActivity implements View.OnClickListener
{
    private Button       backButton   = null;
    private Button       smsButton    = null;
    private Button       weixinButton = null;
    private TextView        psdInfoText  = null;

    private PsdBean      psdBean      = null;
    private LockDevice   device       = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psd_share);

        psdBean     = getIntent().getParcelableExtra("psdBean");
        device      = getIntent().getParcelableExtra("device");
        initViews();
        // With no psdBean extra the text view keeps its layout content; this block also reads
        // device, so a device extra is needed whenever psdBean is given.
        if(psdBean != null)
        {
            String content = getString(R.string.psd_name) + ": " + psdBean.getName() + "\n\n"
                    + getString(R.string.psd) + ": " + psdBean.getPsd() + "\n\n" + getString(R.string.active_time);
            // An isPermanent of 1 shows the permanent label in place of the start-end range, which
            // otherwise goes on its own line.
            if(psdBean.getIsPermanent() == 1)
            {
                content += getString(R.string.permanent);
            }
            else
            {
                content += "\n" + psdBean.getStartTime() + "-" + psdBean.getEndTime();
            }
            content += "\n\n" + getString(R.string.lock_info) + device.getPosition() + " " + device.getDeviceName();
            psdInfoText.setText(content);
        }

    }

    private void initViews()
    {
        backButton   = (Button)findViewById(R.id.btn_back);
        smsButton    = (Button)findViewById(R.id.btn_sms);
        weixinButton = (Button)findViewById(R.id.btn_weixin);
        psdInfoText  = (TextView)findViewById(R.id.tv_psd_info);
            backButton    .   setOnClickListener(this);
            smsButton     .   setOnClickListener(this);
            weixinButton  .   setOnClickListener(this);
    }

    private void sendSms(String content)
    {
        // smsto: with no number opens the messaging app so the user picks the recipient, and the
        // sms_body extra fills in the message text.
        Uri smsToUri = Uri.parse("smsto:");
        Intent intent = new Intent(Intent.ACTION_VIEW, smsToUri);
        intent.putExtra("sms_body" , content);
        startActivity(intent);
    }

    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_sms:
                // Unlike the screen text, the shared text starts with the share title, leaves out
                // the entry name and puts the time range right after its label.
                String content = getString(R.string.share_info_title) + "\n" + getString(R.string.psd) + ": " + psdBean.getPsd()
                        + "\n" + getString(R.string.active_time);
                if(psdBean.getIsPermanent() == 1)
                    content += getString(R.string.permanent);
                else
                    content += psdBean.getStartTime() + "-" + psdBean.getEndTime();
                content += "\n" + getString(R.string.lock_info) + device.getPosition()+ " " + device.getDeviceName();
                content += "\n\n" + getString(R.string.share_info);
                sendSms(content);

                break;
            case R.id.btn_weixin:
                String shareText = getString(R.string.share_info_title) + "\n" + getString(R.string.psd) + ": " + psdBean.getPsd()
                        + "\n" + getString(R.string.active_time);
                if(psdBean.getIsPermanent() == 1)
                    shareText += getString(R.string.permanent);
                else
                    shareText += psdBean.getStartTime() + "-" + psdBean.getEndTime();
                shareText += "\n" + getString(R.string.lock_info) + device.getPosition()+ " " + device.getDeviceName();
                shareText += "\n\n" + getString(R.string.share_info);
                // The same text goes to WeChat as a plain-text share.
                Intent weixinIntent = new Intent(Intent.ACTION_SEND);
                weixinIntent.setType("text/plain");
                weixinIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                // Limiting the intent to this one package means startActivity throws
                // ActivityNotFoundException when nothing in it handles the send.
                weixinIntent.setPackage("com.tencent.mm");
                startActivity(weixinIntent);
        }
    }
}
