package photo.pdf.maker.activity

import android.os.Bundle

import photo.pdf.maker.BaseActivity
import photo.pdf.maker.R

/**
 * The folder and document list that SplashScreen opens. Only the layout and toolbar for now; the
 * [main] issue fills it in.
 */
class DocsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_docs)
        setSupportActionBar(findViewById(R.id.toolbar))
    }
}
