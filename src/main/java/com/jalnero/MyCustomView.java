package com.jalnero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import config.LotteryConfig;
import config.TextSizeUtil;

/**
 * Draws the scaled background, the balls from MainActivity.balls and a line with the number range.
 * The layout fields are static, so each new instance recomputes them for every instance.
 */
public class MyCustomView extends View {

    public static final int[] messageIds = new int[]{R.string.msg_write,
            R.string.msg_green, R.string.msg_blue,
            R.string.msg_red, R.string.msg_yellow,
            R.string.msg_black,
            R.string.msg_ex1, R.string.msg_ex2,
            R.string.msg_ex3, R.string.msg_ex4
    };
    static int ballSize;
    public Bitmap background;
    // stałe kolory kul
    private static final int[] ballColors = new int[]{Color.WHITE,
            Color.GREEN, Color.BLUE, Color.RED,
            Color.YELLOW, Color.BLACK,
            Color.MAGENTA, Color.DKGRAY, Color.CYAN,
            Color.LTGRAY
    };
    private static final int[] textColors = new int[]{Color.BLACK,
            Color.BLACK, Color.WHITE, Color.WHITE,
            Color.BLACK, Color.WHITE,
            Color.WHITE, Color.WHITE, Color.WHITE,
            Color.WHITE
    };
    // rozmiar ekranu
    public static int screenWidth, availHeight, actionBarHeight;
    private static int bitmapWidth, bitmapHeight;
    private static Matrix scaleMatrix;

    // Offsety pozycji cyfry wewnątrz koła
    private static int textOffsetX;
    private static int textOffsetY;
    private int textShift;
    private Paint paint;

    public MyCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue typedValue = new TypedValue();

        // If the theme has no action bar size, actionBarHeight keeps its previous static value,
        // which is 0 the first time.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }

        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        availHeight = context.getResources().getDisplayMetrics().heightPixels - actionBarHeight;
        paint = new Paint();

        // ballSize is used as the circle radius. For example, a 1080 px wide screen gives ballSize
        // 120, textOffsetX 92 and textOffsetY 52.
        ballSize = screenWidth / 9;

        textOffsetX = (int) (ballSize / 1.3f);
        textOffsetY = (int) (ballSize / 2.3f);

        // This must run after screenWidth and availHeight are set, because the bitmap is scaled to
        // them.
        loadBackground();

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // rozmiar pisma zależny od wielkości ekranu
        paint.setTextSize(TextSizeUtil.textSizeFor(screenWidth));
        // pogrubiona czcionka
        paint.setFakeBoldText(true);
    }

    /*
     * Pojedyncza kula narysowana jest wedlug
     * przekazanych wartosci charakterystyk i koloru
     */
    private void drawBall(Canvas canvas, Ball ball, int type) {
        // bez plotna nie ma czego rysowac
        if (canvas == null)
            return;

        // type indexes ballColors and textColors, which have ten entries each, so only 0..9 are
        // valid. Settings cap ballCount at 10 to match.
        Paint p = new Paint();
        // kolor jest w pełni nieprzezroczystą wersją podstawowego
        int color1 = ballColors[type] | 0xff000000;
        int color2;
        // Black gets the edge colour 0xFF555555. Other colours lose bits 0x66 in each channel with
        // alpha untouched, so white becomes 0xFF999999 and red becomes 0xFF990000.
        if (type == 5)
            // dla czarnego ustaw jaśniejszy kolor na brzegach
            color2 = ballColors[type] | 0xff555555;
        else
            // dla innych kolorów mocno przyciemnij
            color2 = ballColors[type] & ~0x666666;

        p.setAntiAlias(true);
        // The gradient is anchored at the canvas origin, spans a 2*ballSize diagonal and is
        // mirrored. As a result, the shading depends on where the ball sits rather than being
        // centred on it.
        p.setShader(new LinearGradient(0f, 0f, ballSize * 2, ballSize * 2,
                color1, color2, Shader.TileMode.MIRROR));

        canvas.drawCircle(ball.positionX, ball.positionY, ballSize, p);

        // jesli liczba ma byc ukryta, to nie jest pokazywana
        if (ball.running)
            return;

        // jesli liczba ma tylko jedna cyfre, to
        // nalezy ja przesunac w kierunku srodka
        if (ball.luckyNumber < 10)
            textShift = (int) (ballSize / 2.2);
        else
            textShift = 0;

        // With ballSize 120, a one-digit number moves right by 54 px so it sits nearer the centre
        // of the ball.
        paint.setColor(textColors[type]);
        // na pozycji kuli wysrodkuj liczbe z odchyleniem zależnym
        // od liczby cyfr
        canvas.drawText("" + ball.luckyNumber, (ball.positionX - textOffsetX) + textShift, ball.positionY + textOffsetY, paint);
    }

    // informacja o zakresie liczb w pierwszej linii ekranu
    private static void drawInfo(Canvas canvas) {
        if (MainActivity.instance == null)
            return;

        // For example, the 6 of 49 preset gives "1~49/6 ball.".
        String s = LotteryConfig.minNumber + "~" + LotteryConfig.maxNumber + "/"
                + LotteryConfig.ballCount + " ball.";
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(TextSizeUtil.textSizeFor(canvas.getWidth()));

        // The baseline is set to the text size, so the whole first line stays inside the top edge.
        canvas.drawText(s, (canvas.getWidth() - mPaint.measureText(s)) / 2f,
                // pozycja pionowa rowna wielkosci pisma
                TextSizeUtil.textSizeFor(canvas.getWidth()), mPaint);
    }

    // ładowanie właściwego obrazu
    private void loadBackground() {
        BitmapFactory.Options opt = new BitmapFactory.Options();

        // RGB_565 uses 2 bytes per pixel and has no alpha. Dithering reduces the banding this
        // causes.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inDither = true;

        int nres;
        // wybierz jeden z 4 obrazów zależnie od ustawienia w menu
        switch (LotteryConfig.bgType) {
            case 1:
                nres = R.drawable.bg2;
                break;
            case 2:
                nres = R.drawable.bg3;
                break;
            case 3:
                nres = R.drawable.bg4;
                break;
            case 0:
            default:
                nres = R.drawable.bg1;
        }
        // załaduj obraz
        background = BitmapFactory.decodeResource(getResources(), nres, opt);

        bitmapWidth = background.getWidth();
        bitmapHeight = background.getHeight();
        // ustaw go tak, aby pasował do rozmiaru ekranu
        scaleMatrix = new Matrix();
        // Width and height are scaled independently, so the aspect ratio is not kept. For example,
        // a 720x1280 image on a 1080x1794 area scales by 1.5 horizontally and about 1.40
        // vertically.
        scaleMatrix.postScale(((float) screenWidth) / bitmapWidth, ((float) availHeight)
                / bitmapHeight);

        // The decoded bitmap is replaced by its scaled copy, which is the one onDraw uses.
        background = Bitmap.createBitmap(background, 0, 0, bitmapWidth,
                bitmapHeight, scaleMatrix, true);
    }

    /*
     * Rysunek tła i kul odbywa się tylko w wyniku rysowania
     * komponentu.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (background == null) {
            Log.d("lucky_number", "bmap==null, return.");
            return;
        }
        // rysuj tło-obraz
        canvas.drawBitmap(background, 0, 0, null);

        // rysuj kule jedna po drugiej
        for (int i = 0; i < LotteryConfig.ballCount; i++) {
            // This is checked before indexing. balls must hold at least ballCount entries.
            if (MainActivity.balls == null)
                return;

            drawBall(canvas, MainActivity.balls[i], i);
        }

        // pokaż info o zakresie liczb
        drawInfo(canvas);
    }

}
