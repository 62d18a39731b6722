/*
 * Paints a fast-scroll section index over a FastScrollRecyclerView after its items are drawn. It
 * reads layout values and the current section from the view. While a letter is to be shown, it
 * dims the whole list and draws that section large in the centre. It always draws the side index,
 * marking the current section with a bullet.
 */
package lv.welritor.jubilar.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.recyclerview.widget.RecyclerView;

import lv.welritor.jubilar.R;

public class FastScrollRecyclerViewItemDecoration extends RecyclerView.ItemDecoration {

    private Context mContext;

    public FastScrollRecyclerViewItemDecoration(Context context) {
        mContext = context;
    }

    /**
     * The parent must be a FastScrollRecyclerView, since the cast that follows fails on any other
     * RecyclerView.
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        FastScrollRecyclerView view = (FastScrollRecyclerView) parent;

        float scaledWidth = view.scaledWidth;
        float sx = view.sx;
        float scaledHeight = view.scaledHeight;
        float sy = view.sy;
        String[] sections = view.sections;

        String section = view.section;
        boolean showLetter = view.showLetter;

        // dimmed overlay with the current section letter in the middle
        if(section != null & showLetter)

        if(!section.equals("")) {

            // The outer if has no braces, so it guards this whole inner block. The overlay appears
            // only when section is non-null, showLetter is set and section is not empty. Alpha 100
            // out of 255 leaves the list visible under the shade.
            Paint shadePaint = new Paint();
            shadePaint.setColor(Color.BLACK);
            shadePaint.setAlpha(100);
            c.drawRect(0,0,view.getWidth(),view.getHeight(),shadePaint);

            float textSize = mContext.getResources().getDimension(R.dimen.fast_scroll_overlay_text_size);
            Paint letterPaint = new Paint();
            letterPaint.setColor(Color.WHITE);
            letterPaint.setTextSize(textSize);
            letterPaint.setAntiAlias(true);
            letterPaint.setFakeBoldText(true);
            letterPaint.setStyle(Paint.Style.FILL);

            int xPos = (c.getWidth() - (int)textSize)/2;
            // Centres the text baseline vertically: with a height of 1000, ascent -40 and descent
            // 10, yPos is 500 - (-30)/2 = 515.
            int yPos = (int)((c.getHeight() / 2) - ((letterPaint.descent() + letterPaint.ascent()) / 2)) ;

            c.drawText(section.toUpperCase(), xPos, yPos, letterPaint);
        }
        // One Paint serves every index entry, so each branch below sets colour, alpha, bold and
        // size afresh rather than inherit them from the previous entry.
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);

        // section index along the side, the current one highlighted with a bullet
        for(int i = 0; i < sections.length; i++) {

            if(section != null & showLetter) {

                if (!section.equals("")) {

                    if (section != null && sections[i].toUpperCase().equals(section.toUpperCase())) {
                        textPaint.setColor(Color.WHITE);
                        textPaint.setAlpha(255);
                        textPaint.setFakeBoldText(true);
                        textPaint.setTextSize(scaledWidth / 2);
                        // Entry i sits at paddingTop + sy + scaledHeight * (i + 1). With padding
                        // 0, sy 10 and scaledHeight 20, entry 2 is drawn at y 70.
                        c.drawText(sections[i].toUpperCase(), sx + textPaint.getTextSize() / 2, view.getPaddingTop() + sy + scaledHeight * (i + 1), textPaint);
                        textPaint.setTextSize(scaledWidth);
                        // The bullet is drawn at twice the letter size, shifted left by a third of
                        // that size and down by a third of a row, beside the highlighted letter.
                        c.drawText("\u2022", sx - textPaint.getTextSize() / 3, view.getPaddingTop() + sy + scaledHeight * (i + 1) + scaledHeight / 3, textPaint);
                    } else {
                        textPaint.setColor(Color.LTGRAY);
                        textPaint.setAlpha(200);
                        textPaint.setFakeBoldText(false);
                        textPaint.setTextSize(scaledWidth / 2);
                        c.drawText(sections[i].toUpperCase(), sx + textPaint.getTextSize() / 2, view.getPaddingTop() + sy + scaledHeight * (i + 1), textPaint);
                    }
                } else {
                    textPaint.setColor(Color.LTGRAY);
                    textPaint.setAlpha(200);
                    textPaint.setFakeBoldText(false);
                    textPaint.setTextSize(scaledWidth / 2);
                    c.drawText(sections[i].toUpperCase(), sx + textPaint.getTextSize() / 2, view.getPaddingTop() + sy + scaledHeight * (i + 1), textPaint);
                }
            } else{
                textPaint.setColor(Color.LTGRAY);
                textPaint.setAlpha(200);
                textPaint.setFakeBoldText(false);
                textPaint.setTextSize(scaledWidth / 2);
                c.drawText(sections[i].toUpperCase(), sx + textPaint.getTextSize() / 2, view.getPaddingTop() + sy + scaledHeight * (i + 1), textPaint);
            }
        }
    }
}
