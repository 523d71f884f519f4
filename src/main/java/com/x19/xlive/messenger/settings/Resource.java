/*
 * Loads the app's contact and status icons once into public static fields so any screen can read
 * them without its own resource lookups. Every Drawable field stays null until load(context) runs,
 * so load must be called before any of them is read. Calling load again replaces every field with
 * a new Drawable. For most protocols the offline, invisible and online icons are plain resources,
 * while busy-type states are built by getDrawableFromLayers, which draws a status badge over the
 * protocol's online icon. The three sound strings are not assigned anywhere in this class.
 */
package com.x19.xlive.messenger.settings;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.x19.xlive.R;
import com.x19.xlive.Utils;

/**
 * Every member is static, so the public constructor yields an instance that holds no state of its
 * own.
 */
public class Resource {

    /**
     * load never writes these strings, so they keep the empty initial value until some other code
     * assigns them.
     */
    public static String SND_INC_MSG="";
    public static String SND_OUT_MSG="";
    public static String SND_SERVICE_MSG="";

    /**
     * XL icons: offline, invisible, invisible-to-all and online come straight from resources, and
     * the remaining states are layered over xl_1.
     */
    public static Drawable DRAWABLE_XL_OFFLINE = null;
    public static Drawable DRAWABLE_XL_INVISIBLE = null;
    public static Drawable DRAWABLE_XL_INVISIBLE_ALL = null;
    public static Drawable DRAWABLE_XL_ONLINE = null;
    public static Drawable DRAWABLE_XL_DND = null;
    public static Drawable DRAWABLE_XL_OCCUPIED = null;
    public static Drawable DRAWABLE_XL_NA = null;
    public static Drawable DRAWABLE_XL_AWAY = null;
    public static Drawable DRAWABLE_XL_EATING = null;
    public static Drawable DRAWABLE_XL_WORK = null;
    public static Drawable DRAWABLE_XL_HOME = null;
    public static Drawable DRAWABLE_XL_DEPRESSION = null;
    public static Drawable DRAWABLE_XL_EVIL = null;
    public static Drawable DRAWABLE_XL_FREE4CHAT = null;
    public static Drawable DRAWABLE_AUTH = null;
    public static Drawable DRAWABLE_MESSAGE = null;
    public static Drawable DRAWABLE_NOT_AVATAR = null;

    /**
     * ICQ icons follow the XL pattern, with the layered states built over icq_1.
     */
    public static Drawable DRAWABLE_ICQ_OFFLINE = null;
    public static Drawable DRAWABLE_ICQ_INVISIBLE = null;
    public static Drawable DRAWABLE_ICQ_INVISIBLE_ALL = null;
    public static Drawable DRAWABLE_ICQ_ONLINE = null;
    public static Drawable DRAWABLE_ICQ_DND = null;
    public static Drawable DRAWABLE_ICQ_OCCUPIED = null;
    public static Drawable DRAWABLE_ICQ_NA = null;
    public static Drawable DRAWABLE_ICQ_AWAY = null;
    public static Drawable DRAWABLE_ICQ_EATING = null;
    public static Drawable DRAWABLE_ICQ_WORK = null;
    public static Drawable DRAWABLE_ICQ_HOME = null;
    public static Drawable DRAWABLE_ICQ_DEPRESSION = null;
    public static Drawable DRAWABLE_ICQ_EVIL = null;
    public static Drawable DRAWABLE_ICQ_FREE4CHAT = null;

    public static Drawable DRAWABLE_HISTORY = null;

    /**
     * The trailing number on each field matches the suffix of the resource load assigns to it; for
     * example, the field marked 7 is filled from R.drawable.x7. The 37 fields cover suffixes 0
     * through 36.
     */
    public static Drawable DRAWABLE_X_NONE = null;      //0
    public static Drawable DRAWABLE_X_THINKING = null;  //1
    public static Drawable DRAWABLE_X_WORK = null;      //2
    public static Drawable DRAWABLE_X_FOLDER = null;    //3
    public static Drawable DRAWABLE_X_TYPEWRITER = null;//4
    public static Drawable DRAWABLE_X_QUESTION = null;  //5
    public static Drawable DRAWABLE_X_EVIL = null;      //6
    public static Drawable DRAWABLE_X_FOOD = null;      //7
    public static Drawable DRAWABLE_X_CINEMA = null;    //8
    public static Drawable DRAWABLE_X_ILL = null;       //9
    public static Drawable DRAWABLE_X_REST = null;      //10
    public static Drawable DRAWABLE_X_GEOMETRY = null;  //11
    public static Drawable DRAWABLE_X_DUCK = null;      //12
    public static Drawable DRAWABLE_X_TV = null;        //13
    public static Drawable DRAWABLE_X_GREEN = null;     //14
    public static Drawable DRAWABLE_X_SLEEP = null;     //15
    public static Drawable DRAWABLE_X_DEVICE = null;    //16
    public static Drawable DRAWABLE_X_HEART = null;     //17
    public static Drawable DRAWABLE_X_TIRED = null;     //18
    public static Drawable DRAWABLE_X_TWO = null;       //19
    public static Drawable DRAWABLE_X_PHONE = null;     //20
    public static Drawable DRAWABLE_X_BOAT = null;      //21
    public static Drawable DRAWABLE_X_CELLPHONE = null; //22
    public static Drawable DRAWABLE_X_GOOGLE = null;    //23
    public static Drawable DRAWABLE_X_PARTY = null;     //24
    public static Drawable DRAWABLE_X_CUP = null;       //25
    public static Drawable DRAWABLE_X_JOYSTICK = null;  //26
    public static Drawable DRAWABLE_X_DOG = null;       //27
    public static Drawable DRAWABLE_X_ZZZ = null;       //28
    public static Drawable DRAWABLE_X_PINKHEART = null; //29
    public static Drawable DRAWABLE_X_BEER = null;      //30
    public static Drawable DRAWABLE_X_MUSIC = null;     //31
    public static Drawable DRAWABLE_X_STUDYING = null;  //32
    public static Drawable DRAWABLE_X_WORKMAN = null;   //33
    public static Drawable DRAWABLE_X_TOILET = null;    //34
    public static Drawable DRAWABLE_X_BOOK = null;      //35
    public static Drawable DRAWABLE_X_SMOKE = null;     //36

    /**
     * VK, OK and XMPP each have only an offline and an online icon, and both are plain resources
     * with no layering.
     */
    public static Drawable DRAWABLE_VK_OFFLINE = null;
    public static Drawable DRAWABLE_VK_ONLINE = null;

    public static Drawable DRAWABLE_OK_OFFLINE = null;
    public static Drawable DRAWABLE_OK_ONLINE = null;

    public static Drawable DRAWABLE_XMPP_OFFLINE = null;
    public static Drawable DRAWABLE_XMPP_ONLINE = null;

    /**
     * GTALK has a single layered state, dnd, built over gtalk_1.
     */
    public static Drawable DRAWABLE_GTALK_OFFLINE = null;
    public static Drawable DRAWABLE_GTALK_DND = null;
    public static Drawable DRAWABLE_GTALK_ONLINE = null;

    /**
     * MRIM follows the XL pattern, except that its invisible icon is loaded from the ICQ invisible
     * resource.
     */
    public static Drawable DRAWABLE_MRIM_OFFLINE = null;
    public static Drawable DRAWABLE_MRIM_INVISIBLE = null;
    public static Drawable DRAWABLE_MRIM_ONLINE = null;
    public static Drawable DRAWABLE_MRIM_DND = null;
    public static Drawable DRAWABLE_MRIM_OCCUPIED = null;
    public static Drawable DRAWABLE_MRIM_NA = null;
    public static Drawable DRAWABLE_MRIM_AWAY = null;
    public static Drawable DRAWABLE_MRIM_EATING = null;
    public static Drawable DRAWABLE_MRIM_WORK = null;
    public static Drawable DRAWABLE_MRIM_HOME = null;
    public static Drawable DRAWABLE_MRIM_DEPRESSION = null;
    public static Drawable DRAWABLE_MRIM_EVIL = null;
    public static Drawable DRAWABLE_MRIM_FREE4CHAT = null;

    public Resource() {
    }



    /**
     * Builds a two-layer icon from two drawable resource ids: the background resource stays as
     * loaded, and the foreground is passed through Utils.scaleDrawable with factor 0.75 and then
     * inset toward the bottom-right corner. A LayerDrawable draws its layers in array order, so
     * index 0 is the base and index 1 is painted over it. Each call reads both resources again, so
     * every layered icon gets its own Drawable objects even when callers pass the same background
     * id.
     */
    public static Drawable getDrawableFromLayers(Context context, int background, int forground){

        Drawable drawableBackground = context.getResources().getDrawable(background);

        Drawable drawableForground = context.getResources().getDrawable(forground);
        // The cast requires the foreground resource to be a bitmap. Any other Drawable type, such
        // as a shape or vector drawable, throws ClassCastException here.
        Drawable drawableForgroundScaled = Utils.scaleDrawable(0.75f, (BitmapDrawable)drawableForground);

        Drawable[] drawableLayers = new Drawable[2];
        drawableLayers[0] = drawableBackground;
        drawableLayers[1] = drawableForgroundScaled;

        LayerDrawable layersDrawable = new LayerDrawable(drawableLayers);
        // The insets are in pixels, with 12 on the left and top and 0 on the right and bottom. For
        // a 48x48 layer drawable, the badge gets bounds (12,12) to (48,48), a 36x36 area flush
        // with the bottom-right corner. Because the insets don't scale with the bounds, a smaller
        // icon gives the badge a larger share of its area.
        layersDrawable.setLayerInset(1, 12, 12, 0, 0);

        // mutate gives this drawable its own state. Later changes such as alpha or a color filter
        // then stay on this icon and don't reach other drawables loaded from the same resources.
        return layersDrawable.mutate();
    }

    /**
     * Fills every Drawable field from the context's resources. The order of assignments doesn't
     * matter, because no field is read while the others are being built. A missing resource makes
     * getDrawable throw, which leaves the fields assigned before it set and the rest untouched.
     */
    public static void load(Context context) {

        // The plain icons are not mutated. Changing the alpha or a filter on one of them may also
        // affect other drawables created from the same resource.
        DRAWABLE_XL_OFFLINE = context.getResources().getDrawable(R.drawable.xl_0);
        DRAWABLE_XL_INVISIBLE_ALL = context.getResources().getDrawable(R.drawable.xl_invisible_all);
        DRAWABLE_XL_INVISIBLE = context.getResources().getDrawable(R.drawable.xl_invisible);
        DRAWABLE_XL_ONLINE = context.getResources().getDrawable(R.drawable.xl_1);
        // Each of these calls builds a fresh layer stack over xl_1, and only the badge resource
        // differs between lines.
        DRAWABLE_XL_DND = getDrawableFromLayers(context, R.drawable.xl_1, R.drawable.status_dnd);
        DRAWABLE_XL_OCCUPIED = getDrawableFromLayers(context, R.drawable.xl_1, R.drawable.status_occupied);
        DRAWABLE_XL_NA = getDrawableFromLayers(context, R.drawable.xl_1, R.drawable.status_na);
        DRAWABLE_XL_AWAY = getDrawableFromLayers(context, R.drawable.xl_1, R.drawable.status_away);
        DRAWABLE_XL_EATING = getDrawableFromLayers(context, R.drawable.xl_1, R.drawable.status_eathing);
        DRAWABLE_XL_WORK = getDrawableFromLayers(context, R.drawable.xl_1, R.drawable.status_atwork);
        DRAWABLE_XL_HOME = getDrawableFromLayers(context, R.drawable.xl_1, R.drawable.status_athome);
        DRAWABLE_XL_DEPRESSION = getDrawableFromLayers(context, R.drawable.xl_1, R.drawable.status_depression);
        DRAWABLE_XL_EVIL = getDrawableFromLayers(context, R.drawable.xl_1, R.drawable.status_evil);
        DRAWABLE_XL_FREE4CHAT = getDrawableFromLayers(context, R.drawable.xl_1, R.drawable.status_free4chat);

        // These shared icons are not tied to any protocol and are loaded as plain resources.
        DRAWABLE_MESSAGE = context.getResources().getDrawable(R.drawable.message);
        DRAWABLE_AUTH = context.getResources().getDrawable(R.drawable.auth);
        DRAWABLE_NOT_AVATAR = context.getResources().getDrawable(R.drawable.not_avatar3);

        // ICQ assignments mirror the XL block above, with icq_1 as the online base.
        DRAWABLE_ICQ_OFFLINE = context.getResources().getDrawable(R.drawable.icq_0);
        DRAWABLE_ICQ_INVISIBLE_ALL = context.getResources().getDrawable(R.drawable.icq_inv_all);
        DRAWABLE_ICQ_INVISIBLE = context.getResources().getDrawable(R.drawable.icq_invisible);
        DRAWABLE_ICQ_ONLINE = context.getResources().getDrawable(R.drawable.icq_1);
        DRAWABLE_ICQ_DND = getDrawableFromLayers(context, R.drawable.icq_1, R.drawable.status_dnd);
        DRAWABLE_ICQ_OCCUPIED = getDrawableFromLayers(context, R.drawable.icq_1, R.drawable.status_occupied);
        DRAWABLE_ICQ_NA = getDrawableFromLayers(context, R.drawable.icq_1, R.drawable.status_na);
        DRAWABLE_ICQ_AWAY = getDrawableFromLayers(context, R.drawable.icq_1, R.drawable.status_away);
        DRAWABLE_ICQ_EATING = getDrawableFromLayers(context, R.drawable.icq_1, R.drawable.status_eathing);
        DRAWABLE_ICQ_WORK = getDrawableFromLayers(context, R.drawable.icq_1, R.drawable.status_atwork);
        DRAWABLE_ICQ_HOME = getDrawableFromLayers(context, R.drawable.icq_1, R.drawable.status_athome);
        DRAWABLE_ICQ_DEPRESSION = getDrawableFromLayers(context, R.drawable.icq_1, R.drawable.status_depression);
        DRAWABLE_ICQ_EVIL = getDrawableFromLayers(context, R.drawable.icq_1, R.drawable.status_evil);
        DRAWABLE_ICQ_FREE4CHAT = getDrawableFromLayers(context, R.drawable.icq_1, R.drawable.status_free4chat);

        // XMPP, VK and OK get only two plain icons each, matching the two fields declared for each
        // of them.
        DRAWABLE_XMPP_OFFLINE = context.getResources().getDrawable(R.drawable.xmpp_0);
        DRAWABLE_XMPP_ONLINE = context.getResources().getDrawable(R.drawable.xmpp_1);

        DRAWABLE_VK_OFFLINE = context.getResources().getDrawable(R.drawable.vk_0);
        DRAWABLE_VK_ONLINE = context.getResources().getDrawable(R.drawable.vk_1);

        DRAWABLE_OK_OFFLINE = context.getResources().getDrawable(R.drawable.ok_0);
        DRAWABLE_OK_ONLINE = context.getResources().getDrawable(R.drawable.ok_1);

        DRAWABLE_GTALK_OFFLINE = context.getResources().getDrawable(R.drawable.gtalk_0);
        // The dnd icon is built before DRAWABLE_GTALK_ONLINE is set, which is fine because
        // getDrawableFromLayers reads gtalk_1 from resources and not from the field.
        DRAWABLE_GTALK_DND = getDrawableFromLayers(context, R.drawable.gtalk_1, R.drawable.status_dnd);

        DRAWABLE_GTALK_ONLINE = context.getResources().getDrawable(R.drawable.gtalk_1);

        DRAWABLE_MRIM_OFFLINE = context.getResources().getDrawable(R.drawable.mrim_0);
        // Because this reads icq_invisible, the MRIM and ICQ invisible fields show the same image,
        // yet each holds its own Drawable object.
        DRAWABLE_MRIM_INVISIBLE = context.getResources().getDrawable(R.drawable.icq_invisible);
        DRAWABLE_MRIM_ONLINE = context.getResources().getDrawable(R.drawable.mrim_1);
        // The MRIM layered states use mrim_1 as the base and the same set of badges as XL and ICQ.
        DRAWABLE_MRIM_DND = getDrawableFromLayers(context, R.drawable.mrim_1, R.drawable.status_dnd);
        DRAWABLE_MRIM_OCCUPIED = getDrawableFromLayers(context, R.drawable.mrim_1, R.drawable.status_occupied);
        DRAWABLE_MRIM_NA = getDrawableFromLayers(context, R.drawable.mrim_1, R.drawable.status_na);
        DRAWABLE_MRIM_AWAY = getDrawableFromLayers(context, R.drawable.mrim_1, R.drawable.status_away);
        DRAWABLE_MRIM_EATING = getDrawableFromLayers(context, R.drawable.mrim_1, R.drawable.status_eathing);
        DRAWABLE_MRIM_WORK = getDrawableFromLayers(context, R.drawable.mrim_1, R.drawable.status_atwork);
        DRAWABLE_MRIM_HOME = getDrawableFromLayers(context, R.drawable.mrim_1, R.drawable.status_athome);
        DRAWABLE_MRIM_DEPRESSION = getDrawableFromLayers(context, R.drawable.mrim_1, R.drawable.status_depression);
        DRAWABLE_MRIM_EVIL = getDrawableFromLayers(context, R.drawable.mrim_1, R.drawable.status_evil);
        DRAWABLE_MRIM_FREE4CHAT = getDrawableFromLayers(context, R.drawable.mrim_1, R.drawable.status_free4chat);

        DRAWABLE_HISTORY = context.getResources().getDrawable(R.drawable.history);

        // The X icons are loaded in suffix order from x0 to x36, keeping each field paired with
        // the number noted in its declaration.
        DRAWABLE_X_NONE = context.getResources().getDrawable(R.drawable.x0);
        DRAWABLE_X_THINKING = context.getResources().getDrawable(R.drawable.x1);
        DRAWABLE_X_WORK = context.getResources().getDrawable(R.drawable.x2);
        DRAWABLE_X_FOLDER = context.getResources().getDrawable(R.drawable.x3);
        DRAWABLE_X_TYPEWRITER = context.getResources().getDrawable(R.drawable.x4);
        DRAWABLE_X_QUESTION = context.getResources().getDrawable(R.drawable.x5);
        DRAWABLE_X_EVIL = context.getResources().getDrawable(R.drawable.x6);
        DRAWABLE_X_FOOD = context.getResources().getDrawable(R.drawable.x7);
        DRAWABLE_X_CINEMA = context.getResources().getDrawable(R.drawable.x8);
        DRAWABLE_X_ILL = context.getResources().getDrawable(R.drawable.x9);
        DRAWABLE_X_REST = context.getResources().getDrawable(R.drawable.x10);
        DRAWABLE_X_GEOMETRY = context.getResources().getDrawable(R.drawable.x11);
        DRAWABLE_X_DUCK = context.getResources().getDrawable(R.drawable.x12);
        DRAWABLE_X_TV = context.getResources().getDrawable(R.drawable.x13);
        DRAWABLE_X_GREEN = context.getResources().getDrawable(R.drawable.x14);
        DRAWABLE_X_SLEEP = context.getResources().getDrawable(R.drawable.x15);
        DRAWABLE_X_DEVICE = context.getResources().getDrawable(R.drawable.x16);
        DRAWABLE_X_HEART = context.getResources().getDrawable(R.drawable.x17);
        DRAWABLE_X_TIRED = context.getResources().getDrawable(R.drawable.x18);
        DRAWABLE_X_TWO = context.getResources().getDrawable(R.drawable.x19);
        DRAWABLE_X_PHONE = context.getResources().getDrawable(R.drawable.x20);
        DRAWABLE_X_BOAT = context.getResources().getDrawable(R.drawable.x21);
        DRAWABLE_X_CELLPHONE = context.getResources().getDrawable(R.drawable.x22);
        DRAWABLE_X_GOOGLE = context.getResources().getDrawable(R.drawable.x23);
        DRAWABLE_X_PARTY = context.getResources().getDrawable(R.drawable.x24);
        DRAWABLE_X_CUP = context.getResources().getDrawable(R.drawable.x25);
        DRAWABLE_X_JOYSTICK = context.getResources().getDrawable(R.drawable.x26);
        DRAWABLE_X_DOG = context.getResources().getDrawable(R.drawable.x27);
        DRAWABLE_X_ZZZ = context.getResources().getDrawable(R.drawable.x28);
        DRAWABLE_X_PINKHEART = context.getResources().getDrawable(R.drawable.x29);
        DRAWABLE_X_BEER = context.getResources().getDrawable(R.drawable.x30);
        DRAWABLE_X_MUSIC = context.getResources().getDrawable(R.drawable.x31);
        DRAWABLE_X_STUDYING = context.getResources().getDrawable(R.drawable.x32);
        DRAWABLE_X_WORKMAN = context.getResources().getDrawable(R.drawable.x33);
        DRAWABLE_X_TOILET = context.getResources().getDrawable(R.drawable.x34);
        DRAWABLE_X_BOOK = context.getResources().getDrawable(R.drawable.x35);
        DRAWABLE_X_SMOKE = context.getResources().getDrawable(R.drawable.x36);
    }

}
