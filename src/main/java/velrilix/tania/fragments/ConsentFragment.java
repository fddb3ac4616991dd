/*
 * Shows a consent PDF kept in the app's internal files directory inside this fragment's layout.
 * onCreateView inflates the layout, looks up the file whose name comes from a string resource, and
 * if it exists hands it to the PDFView builder, which scrolls pages vertically, fits them to the
 * view width and reports page errors as toasts. When the file is missing, a toast is shown and the
 * layout is returned with nothing loaded in the viewer.
 */
package velrilix.tania.fragments;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnDrawListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;

import velrilix.tania.R;

public class ConsentFragment extends Fragment
{

    @SuppressWarnings ("unused") private static final String TAG = "ConsentFragment";

    private PDFView pdfView;


    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_consent, container, false);

        pdfView = view.findViewById(R.id.pdf_viewer);

        // The name is resolved only against getFilesDir(), so a consent file stored anywhere else
        // is reported as not found.
        File consentFile = new File(requireContext().getFilesDir(), getString(R.string.consentFileName));
        if (!consentFile.exists()) {
            Toast.makeText(getContext(), "Consent file not found", Toast.LENGTH_LONG).show();
            // Returning early still gives the fragment a valid view; pdfView just stays empty.
            return view;
        }

        pdfView.fromFile(consentFile)
               .defaultPage(0)
               .enableSwipe(true)
               .swipeHorizontal(false)
               .enableDoubletap(true)
               .onDraw(new OnDrawListener() { public void onLayerDrawn (Canvas canvas, float pageWidth, float pageHeight, int displayedPage) { } })
               .onPageError(new OnPageErrorListener() { public void onPageError (int page, Throwable t) { Toast.makeText(getContext(), "Error opening page " + page, Toast.LENGTH_LONG).show(); } })
               .onPageChange(new OnPageChangeListener() { public void onPageChanged (int page, int pageCount) { } })
               .onTap(new OnTapListener() { public boolean onTap (MotionEvent e) { return true; } })
               .onLoad(new OnLoadCompleteListener() { public void loadComplete (int nbPages) { pdfView.fitToWidth(0); } })
               .enableAnnotationRendering(true)
               .scrollHandle(new DefaultScrollHandle(this.getContext()))
               .spacing(10) // in dp
               .pageFitPolicy(FitPolicy.WIDTH)
               .pageSnap(true)
               .pageFling(true)
               .nightMode(false)
               .load()
        ;

        return view;
    }
}
