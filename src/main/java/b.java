import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so every instance shares one set of slots, sounds and records.
 */
public class b extends FullCanvas implements Runnable
{
    /// <summary>
    /// Nombres base de los recursos de cada slot: imagen (.png) y paletas (.pal).
    /// </summary>
    public static final String[] ptArchivos = { "pack", "font" };
    /// <summary>
    /// Cantidad de paletas alternativas de cada slot
    /// </summary>
    public static final byte[] ptFuente = { 0, 1 };
    /// <summary>
    /// Nombres de las imagenes que se definieron
    /// </summary>
    public static final String[] ptImagenes = { "logop2m", "logocom", "portada", "loading", "menu", "mano", "final", "metro" };
    /// <summary>
    /// Variable que almacena la instancia de la app
    /// </summary>
    private static M appInst;
    private static Thread gameThread;

    public static boolean running = false;
    public static long frameTime;
    private static long frameStart = 0L;
    private static long elapsedTime = 0L;
    private static long lastTime = 0L;

    private static Random random;
    private static boolean[] stateFlags;
    private static boolean[] changeFlags;

    public static Graphics graphics;
    private static DirectGraphics directGraphics;
    /// <summary>
    /// Slot y frame guardados por pushState para restaurarlos en popState.
    /// </summary>
    private static byte savedSlot = -1;
    private static byte savedFrame = -1;
    /// <summary>
    /// Slot y frame de la fuente usada para dibujar texto.
    /// </summary>
    private static byte textSlot;
    private static byte textFrame = 0;
    /// <summary>
    /// Texto cargado actualmente. -1 es un espacio y -2 un salto de línea.
    /// </summary>
    public static byte[] textData;
    /// <summary>
    /// Parámetros de dibujo: 0/1 posición, 2/3 origen, 4/5 tamaño, 6/7 desplazamiento, 8 transformación.
    /// </summary>
    private static int[] drawParams;
    private static Image tempImage;
    public static ImageSlot[] slots;
    public static byte currentActor;
    public static byte currentFrame;
    /// <summary>
    /// Si está activo, el texto se dibuja 8 píxeles más abajo.
    /// </summary>
    public static boolean shiftText;

    /// <summary>
    /// Nombres de los archivos de sonido
    /// </summary>
    private static final String[] ptBgm;
    /// <summary>
    /// Tipos de contenido de cada sonido
    /// </summary>
    private static final String[] soundTypes;
    /// <summary>
    /// Duración de cada sonido en milisegundos
    /// </summary>
    private static final int[] durations;
    /// <summary>
    /// Habilita el sonido en el juego
    /// </summary>
    public static boolean soundEnabled;
    /// <summary>
    /// Sonido que se está reproduciendo (-1 si ninguno)
    /// </summary>
    private static int currentSound;
    /// <summary>
    /// Tiempo restante del sonido actual
    /// </summary>
    private static long soundTimeLeft;
    /// <summary>
    /// Momento en que se actualizó por última vez el tiempo restante
    /// </summary>
    private static long soundLastTick;
    /// <summary>
    /// Estado de cada sonido (1 si se está reproduciendo y 0 en caso contrario)
    /// </summary>
    private static byte[] soundState;
    /// <summary>
    /// Sonidos que se reproducen cíclicamente
    /// </summary>
    public static boolean[] ptLoop;
    /// <summary>
    /// Sonidos que pueden interrumpir al que se está reproduciendo
    /// </summary>
    public static boolean[] canInterrupt;
    /// <summary>
    /// Reproductores de cada sonido
    /// </summary>
    private static Player[] ptPlay;
    /// <summary>
    /// Objeto que permite manejar los records generados por el juego.
    /// </summary>
    public static RecordStore ptRec;
    /// <summary>
    /// Datos del record almacenado en la memoria.
    /// </summary>
    public static byte[] ptRecord;

    private static Font fuente;
    /// <summary>
    /// Alto en píxeles de una letra usando la fuente definida arriba.
    /// </summary>
    private static int fontHeight;

    public static byte[] Coll;
    public static byte[] ColVect;
    public static byte[] itemMub;
    public static byte[] extraData;
    public static byte[] auxData;
    public static byte[] miscData;

    /// <summary>
    /// Nombres de los archivos de datos
    /// </summary>
    public static final String[] packFiles;
    /// <summary>
    /// Archivo de datos de cada slot
    /// </summary>
    public static final int[] layerIndices;

    /// <summary>
    /// Carga la imagen base y los datos de frames de un slot.
    /// </summary>
    public static final void loadScene(byte sceneNum)
    {
        ImageSlot i = slots[sceneNum];

        if (!i.loaded)
        {
            if (i.frames == null)
            {
                // There is one entry for the base image plus one per alternative palette. Frame
                // indices must stay below this length.
                i.frames = new Image[ptFuente[sceneNum] + 1];
                i.refCount = 0;
            }//EndIf
            i.frames[0] = loadFrameImage(sceneNum, (byte) 0);
            i.refCount ++;
            if (!i.loaded)
            {
                DataInputStream mapSwitch;
                short switch_rooms;
                short Xm;
                short colls;
                short case_tdata;

                try
                {
                    InputStream vector2 = openPackStream(layerIndices[sceneNum]);
                    mapSwitch = new DataInputStream(vector2);
                    switch_rooms = mapSwitch.readShort();
                    Xm = mapSwitch.readShort();
                    colls = mapSwitch.readShort();
                    i.flags = mapSwitch.readShort();

                    // With bit 0x8000 an extra count is stored. It is doubled, so a stored 5 means
                    // 10 shorts are skipped at the end. The reads below must keep the file's
                    // order, or every later array goes out of step.
                    if ((i.flags & 0x8000) > 0) case_tdata = (short)(mapSwitch.readShort() << 1);
                    else                        case_tdata = 0;
                    // Per-part tables have switch_rooms entries. The animation tables further down
                    // have Xm entries, and the link data has colls entries.
                    if ((i.flags & 0x1) > 0) i.srcX = readShortArray(switch_rooms, mapSwitch);
                    if ((i.flags & 0x2) > 0) i.srcY = readShortArray(switch_rooms, mapSwitch);
                    if ((i.flags & 0x4) > 0) i.srcW = readShortArray(switch_rooms, mapSwitch);
                    if ((i.flags & 0x8) > 0) i.srcH = readShortArray(switch_rooms, mapSwitch);
                    if ((i.flags & 0x10) > 0) i.offX = readShortArray(switch_rooms, mapSwitch);
                    if ((i.flags & 0x20) > 0) i.offY = readShortArray(switch_rooms, mapSwitch);
                    // Datos que no se usan: se leen para avanzar en el archivo
                    if ((i.flags & 0x8000) > 0) readShortArray(switch_rooms, mapSwitch);
                    if ((i.flags & 0x40) > 0) i.animStart = readShortArray(Xm, mapSwitch);
                    if ((i.flags & 0x80) > 0) i.animLength = readShortArray(Xm, mapSwitch);
                    if ((i.flags & 0x100) > 0) i.linkCount = readShortArray(Xm, mapSwitch);
                    if ((i.flags & 0x200) > 0) i.linkStart = readShortArray(Xm, mapSwitch);
                    if (colls > 0)
                        i.linkData = readShortArray(colls, mapSwitch);
                    if (case_tdata > 0) readShortArray(case_tdata, mapSwitch);
                    mapSwitch.close();
                    // This flag is only reached when the whole read succeeds. After a failure the
                    // slot stays unloaded: setFrame then clears currentActor, and the next
                    // loadScene loads frame 0 again and bumps refCount again.
                    i.loaded = true;
                }
                catch (Exception e){}
            }//EndIf
        }//EndIf
    }//EndMethod


    /// <summary>
    /// Selecciona el slot y el frame con los que se dibuja.
    /// </summary>
    public static final void setFrame(byte sceneNum, byte frame)
    {
        ImageSlot i = slots[sceneNum];
        // An unloaded slot leaves currentActor at -1. The getFrame* methods return -1 in that
        // case.
        if (!i.loaded) currentActor = -1;
        else
        {
            // frame must be below frames.length for this slot.
            if (i.frames[frame] == null)
            {
                preloadFrame(frame, sceneNum);
                // Si no se pudo cargar, se usa la imagen base.
                if (i.frames[frame] == null) i.frames[frame] = i.frames[0];
            }//EndIf
            currentActor = sceneNum;
            i.currentFrame = frame;
        }//EndElse
    }//EndMethod


    /// <summary>
    /// Carga la imagen de un frame. El frame 0 es la imagen original; los demás se crean aplicando una paleta del archivo .pal.
    /// </summary>
    private static final Image loadFrameImage(int sceneNum, byte frame)
    {
        Image i = null;
        if (frame == 0)
        {
            try
            {
                i = Image.createImage("/" + ptArchivos[sceneNum] + ".png");
                System.gc();
            }catch (IOException e) {}
        }//EndIf
        else
        {
            //Como 0 es el default, le restamos 1 a frame
            frame--;
            byte[] image = readResource("/" + ptArchivos[sceneNum] + ".png");
            // When the frame is beyond the palette count, null is returned and setFrame falls back
            // to frame 0.
            byte[] paletF = readResource("/" + ptArchivos[sceneNum] + ".pal");
            // El primer byte indica la cantidad de paletas.
            if (frame < paletF[0])
            {
                // The .pal layout is: byte 0 is the palette count, bytes 1-4 the palette length,
                // bytes 5-8 where the palette sits inside the PNG, and from byte 9 one 4-byte
                // start per palette. For example, frame 2 uses palette 1, whose start is read at
                // byte 13.
                int matrizRa = readInt(paletF, 1);
                int defaultle = readInt(paletF, 5);
                int bloques = readInt(paletF, 9 + frame * 4);
                for (int c = 0; c < matrizRa; c++)
                {
                    // Writes the palette over the PNG bytes in place before decoding. The rest of
                    // the image data stays as read.
                    image[defaultle + c] = paletF[bloques + c];
                }
                try{ i = Image.createImage(image, 0, image.length);}catch (Exception e){}
                System.gc();
            }//EndIf
        }//EndElse
        return i;
    }//EndMethod


    /// <summary>
    /// Carga un frame de un slot si todavía no está cargado.
    /// </summary>
    public static final void preloadFrame(byte frame, byte sceneNum)
    {
        ImageSlot i = slots[sceneNum];
        if (i == null) return;
        // An image already present is not loaded again, so refCount grows once per image loaded.
        if (i.frames[frame] != null) return;
        i.frames[frame] = loadFrameImage(sceneNum, frame);
        i.refCount ++;
    }//EndMethod


    /// <summary>
    /// Dibuja un frame en pantalla. En "vec": 0 animación, 1 frame, 2 transformación y, en grupos de tres, las partes enlazadas (parte, frame, transformación).
    /// </summary>
    public static final void drawSprite(int x, int y, int[] vec)
    {
        if (graphics == null || directGraphics == null) return;
        ImageSlot i = slots[currentActor];
        // Without an animLength table every animation has a single frame, so vec[1] must be 0.
        short k = i.animLength != null ? i.animLength[vec[0]] : (short)0x1;
        if (vec[1] >= k) return;
        int part = i.animStart[vec[0]] + vec[1];

        drawParams[0] = x;
        drawParams[1] = y;
        // vec needs at least the animation and frame. The transform is 0 when it is not given.
        int trans = (vec.length >= 0x3 ? vec[2] : 0x0);
        drawPart(part, trans);

        if (vec.length <= 0x3) return;

        short colls = (i.linkCount != null ? i.linkCount[vec[0]] : (short)0x0);
        // A -1 in vec[3] skips every linked part. A -1 in any later part slot ends the loop at
        // that point.
        if (colls < 0x1 || vec[3] == -1) return;

        // Counts the (part, frame, transform) triples after the first three values, capped at the
        // number of links. For example, a vec of length 9 gives 2 triples and the loop ends at
        // index 9.
        int spong = (vec.length - 0x3) / 3;
        if (spong > colls) spong = colls;
        int cantLoop = spong * 0x3 + 0x3;
        short xRest = i.linkStart[vec[0]];
        // This is the parent's top-left corner: the drawn position minus its offset. Every linked
        // part is placed from here, not from the x and y passed in.
        x = drawParams[0] - drawParams[6];
        y = drawParams[1] - drawParams[7];
        int end2 = drawParams[4];
        int endL = drawParams[5];

        int rest_v;
        int case_rooms;
        int start_table;

        for (int e = 0x3; e < cantLoop; e += 3)
        {
            if (vec[e] == -1) return;
            if (vec[e] >= colls) continue;
            rest_v = i.animStart[i.linkData[xRest + vec[e]]] + vec[e + 1];
            // The link data of each animation holds linkCount part indices, then linkCount (x, y)
            // pairs for every frame. For example, with linkStart 10, linkCount 3, frame 2 and part
            // 1, the pair starts at 10 + 3 + 3*2*2 + 1*2 = 27, so x is at 27 and y at 28. An x of
            // -1 hides that part in that frame.
            case_rooms = xRest + i.linkCount[vec[0]] + i.linkCount[vec[0]] * vec[1] * 2 + vec[e] * 2;
            if (i.linkData[case_rooms] == -1) continue;
            drawParams[0] = x;
            drawParams[1] = y;
            start_table = i.linkData[case_rooms];
            int startLayer = i.linkData[case_rooms + 1];
            if (trans != 0)
            {
                // Bits 8192 and 16384 mirror the link offset across the parent's width or height.
                // For example, an x offset of 4 inside a 20-pixel-wide parent becomes 16. end2 and
                // endL are read after drawPart has filled drawParams for the parent.
                if ((trans & 8192) == 8192) start_table = end2 - start_table;
                if ((trans & 16384) == 16384) startLayer = endL - startLayer;
            }
            drawParams[0] += start_table;
            drawParams[1] += startLayer;
            drawPart(rest_v, vec[e + 2]);
        }//EndFor
    }//EndMethod


    /// <summary>
    /// Dibuja una parte del slot actual con la transformación dada.
    /// </summary>
    private static final void drawPart(int drawFrame, int trans)
    {
        ImageSlot i = slots[currentActor];
        drawParams[2] = i.srcX[drawFrame];
        drawParams[3] = i.srcY[drawFrame];
        drawParams[4] = i.srcW[drawFrame];
        drawParams[5] = i.srcH[drawFrame];
        drawParams[6] = i.offX[drawFrame];
        drawParams[7] = i.offY[drawFrame];
        drawParams[8] = trans;
        prepareDraw();
        if (drawParams[8] != 0) applyTransform(findTransformIndex(drawParams[8]));
        drawPrepared();
    }//EndMethod


    /// <summary>
    /// Calcula el tamaño y el desplazamiento de un frame con sus partes enlazadas. En "medida" se devuelven ancho, alto, desplazamiento x e y.
    /// </summary>
    public static final void getSpriteBounds(int[] vec, int[] medida)
    {
        ImageSlot i = slots[currentActor];
        short k = i.animLength != null ? i.animLength[vec[0]] : (short)0x1;
        if (vec[1] >= k) return;

        int part = i.animStart[vec[0]] + vec[1];

        drawParams[1] = 0;
        drawParams[0] = 0;
        drawParams[4] = i.srcW[part];
        drawParams[5] = i.srcH[part];
        drawParams[6] = i.offX[part];
        drawParams[7] = i.offY[part];
        drawParams[8] = (vec.length >= 0x3 ? vec[2] : 0x0);

        prepareDraw();

        if (drawParams[8] != 0) applyTransform(findTransformIndex(drawParams[8]));
        medida[0] = drawParams[4];
        medida[1] = drawParams[5];
        medida[2] = drawParams[6];
        medida[3] = drawParams[7];

        short colls = (i.linkCount != null ? i.linkCount[vec[0]] : (short)0x0);
        if (vec.length <= 0x3 || colls < 0x1) return;

        short xRest = i.linkStart[vec[0]];
        int x = drawParams[0] - drawParams[6];
        int y = drawParams[1] - drawParams[7];
        int end2 = drawParams[4];
        int endL = drawParams[5];
        int branchR = drawParams[8];
        int xComodin = 0;
        int yComodin = 0;
        int rest_v;
        int case_rooms;
        int startTable;
        int maxRango;
        int mb;
        int mc;
        int left;
        int top;
        int gapX;
        int gapY;
        int me;
        int cantLoop;

        int spong = (vec.length - 0x3) / 3;
        if (spong > colls) spong = colls;
        cantLoop = spong * 0x3 + 0x3;
        for (int c = 0x3; c < cantLoop; c += 3)
        {
            if (vec[c] == -1) return;
            if (vec[c] >= colls) continue;
            rest_v = i.animStart[i.linkData[xRest + vec[c]]] + vec[c + 1];
            case_rooms = xRest + i.linkCount[vec[0]] + i.linkCount[vec[0]] * vec[1] * 2 + vec[c] * 2;
            if (i.linkData[case_rooms] == -1) continue;
            drawParams[0] = x;
            drawParams[1] = y;
            drawParams[4] = i.srcW[rest_v];
            drawParams[5] = i.srcH[rest_v];
            drawParams[6] = i.offX[rest_v];
            drawParams[7] = i.offY[rest_v];
            drawParams[8] = vec[c + 2];
            startTable = i.linkData[case_rooms];
            maxRango = i.linkData[case_rooms + 1];
            if (branchR != 0)
            {
                if ((branchR & 8192) == 8192) startTable = end2 - startTable;
                if ((branchR & 16384) == 16384) maxRango = endL - maxRango;
            }
            drawParams[0] += startTable;
            drawParams[1] += maxRango;
            if (drawParams[8] != 0) applyTransform(findTransformIndex(drawParams[8]));
            mb = medida[0];
            mc = medida[1];
            // Se amplía el rectángulo hacia la izquierda y hacia arriba
            left = drawParams[0] - drawParams[6];
            // gapX is the box's current left edge, before this part is added. medida[2] holds the
            // distance from the origin to that edge. For example, with a 20-wide box at offset 0
            // and a part whose left is -4, me = 0 - (-4) = 4, so the width becomes 24 and the
            // offset 4.
            gapX = xComodin - medida[2];
            me = gapX - left;
            if (me > 0x0)
            {
                xComodin = left;
                medida[0] += me;
                medida[2] += me;
            }//EndIf
            top = drawParams[1] - drawParams[7];
            gapY = yComodin - medida[3];
            me = gapY - top;
            if (me > 0x0)
            {
                yComodin = top;
                medida[1] += me;
                medida[3] += me;
            }//EndIf
            // Y hacia la derecha y hacia abajo
            me = left + drawParams[4] - (gapX + mb);
            if (me > 0x0) medida[0] += me;
            me = top + drawParams[5] - (gapY + mc);
            if (me > 0x0) medida[1] += me;
        }//EndFor
        tempImage = null;
    }//EndMethod


    /// <summary>
    /// Obtiene el ancho de un frame
    /// </summary>
    public static final int getFrameWidth(int image, int slot)
    {
        if (currentActor < 0) return -1;
        ImageSlot i = slots[currentActor];
        // Returns -1 when no slot is selected and 0 when the slot has no width table. Text layout
        // adds 1 to either value.
        if (i.srcW != null) return i.srcW[i.animStart[image] + slot];
        return 0;
    }//EndMethod


    /// <summary>
    /// Obtiene el alto de un frame
    /// </summary>
    public static final int getFrameHeight(int layerRest, int Indice)
    {
        if (currentActor < 0) return -1;
        ImageSlot i = slots[currentActor];
        if (i.srcH != null) return i.srcH[i.animStart[layerRest] + Indice];
        return 0;
    }//EndMethod


    /// <summary>
    /// Obtiene el desplazamiento horizontal de un frame
    /// </summary>
    public static final int getFrameOffsetX(int layerRest, int Indice)
    {
        if (currentActor < 0) return -1;
        ImageSlot i = slots[currentActor];
        if (i.offX != null) return i.offX[i.animStart[layerRest] + Indice];
        return 0;
    }//EndMethod


    /// <summary>
    /// Obtiene el desplazamiento vertical de un frame
    /// </summary>
    public static final int getFrameOffsetY(int rest, int Indice)
    {
        if (currentActor < 0) return -1;
        ImageSlot i = slots[currentActor];
        if (i.offY != null) return i.offY[i.animStart[rest] + Indice];
        return 0;
    }//EndMethod


    /// <summary>
    /// Obtiene la animación de una parte enlazada, o -1 si no existe
    /// </summary>
    public static final int getLinkedPart(int layerRest, int Indice)
    {
        ImageSlot i = slots[currentActor];
        // The part index must be below linkCount, otherwise -1 is returned.
        if (i.linkCount != null && i.linkCount[layerRest] > Indice) return i.linkData[i.linkStart[layerRest] + Indice];
        return -1;
    }//EndMethod


    /// <summary>
    /// Obtiene el índice en los datos de enlace de la posición de una parte
    /// </summary>
    public static final int getLinkIndex(int layerRest, int rest, int Indice)
    {
        ImageSlot i = slots[currentActor];
        return i.linkStart[layerRest] + i.linkCount[layerRest] + (i.linkCount[layerRest] * rest >> 1) + (Indice >> 1);
    }//EndMethod


    /// <summary>
    /// Define el slot y el frame de la fuente para el texto
    /// </summary>
    public static final void setTextStyle(byte fontSize, byte valueId)
    {
        textSlot = fontSize;
        textFrame = valueId;
    }//EndMethod


    /// <summary>
    /// Dibuja un número. "respecto" define la alineación
    /// </summary>
    public static final void drawNumber(int chcolor, int Ya, String number, int respecto)
    {
        int[] Ma = { 0, 0, 0 };

        if (shiftText) Ya += 8;
        // Flag 0x20 raises the number by 8 pixels. Flag 0x8 right-aligns it by subtracting its
        // measured width.
        if ((respecto & 0x20) > 0) Ya -= 8;
        // Measuring comes before pushState because measureNumber selects and restores the font on
        // its own.
        if ((respecto & 0x8) > 0) chcolor -= measureNumber(number);
        pushState();
        for (int f = 0; f < number.length(); f++)
        {
            // Digits map to animations 10-19 of the font slot, so '7' draws animation 17. Any
            // other character gives an index outside that range.
            Ma[0] = number.charAt(f) - 48 + 10;
            drawSprite(chcolor, Ya, Ma);
            chcolor += getFrameWidth(Ma[0], 0) + 1;
        }//EndFor
        popState();
    }//EndMethod


    /// <summary>
    /// Mide el ancho en píxeles de un número
    /// </summary>
    public static final int measureNumber(String number)
    {
        pushState();
        int[] Ma = { 0, 0, 0 };
        int chcolor = 0;

        for (int f = 0; f < number.length(); f++)
        {
            Ma[0] = number.charAt(f) - 48 + 10;
            chcolor += getFrameWidth(Ma[0], 0) + 1;
        }//EndFor
        popState();
        return chcolor;
    }//EndMethod


    /// <summary>
    /// Dibuja un texto desde "retry2" hasta "ayuda" (-1 hasta el salto de línea)
    /// </summary>
    public static final void drawText(byte[] Graf, int chcolor, int Ya, int retry2, int ayuda)
    {
        int[] Ma = { 0, 0, 0 };

        pushState();
        if (shiftText) Ya += 8;
        // With ayuda -1 the loop only stops at a -2, so the text must contain one after retry2.
        for (int f = retry2; (f <= ayuda || ayuda == -1); f++)
        {
            // A space advances 5 pixels with no extra 1-pixel gap. Every glyph adds its width plus
            // 1.
            if (Graf[f] == -1) chcolor += 5;
            else if (Graf[f] == -2) break;
            else
            {
                Ma[0] = Graf[f];
                drawSprite(chcolor, Ya, Ma);
                chcolor += getFrameWidth(Ma[0], 0) + 1;
            }//EndElse
        }//EndFor
        popState();
    }//EndMethod


    /// <summary>
    /// Dibuja el texto cargado desde la posición dada
    /// </summary>
    public static final void drawTextAt(int pa, int li_col, int end)
    {
        // end is passed as the start index and -1 as the limit, so drawing runs up to the next
        // line break.
        drawText(textData, pa, li_col, end, -0x1);
    }//EndMethod


    /// <summary>
    /// Indica si el texto entra en el alto dado
    /// </summary>
    public static final boolean textFits(int x, int y, int maxWidth, int maxHeight, int start, int end, int skipLines)
    {
        if (layoutText(x, y, maxWidth, maxHeight, start, end, skipLines, true) > maxHeight) return false;
        else                                                                                return true;
    }//EndMethod


    /// <summary>
    /// Calcula el alto del texto ajustado al ancho dado
    /// </summary>
    public static final int getWrappedHeight(int maxWidth, int start, int end, int skipLines)
    {
        // 1000 acts as an unlimited height. layoutText returns the top of the last line, so one
        // 12-pixel line is added. For example, three lines give 24 + 12 = 36.
        return layoutText(0, 0, maxWidth, 1000, start, end, skipLines, false) + 12;
    }//EndMethod


    /// <summary>
    /// Reparte el texto en líneas de "maxWidth" píxeles, saltando "skipLines" líneas, y lo dibuja si "draw" está activo. Devuelve el alto usado, o maxHeight + 1 si no entra.
    /// </summary>
    public static final int layoutText(int x, int y, int maxWidth, int maxHeight, int start, int end, int skipLines, boolean draw)
    {
        int lineY = y;
        int lineWidth = 0;
        int pos = start;
        int wordStart = start;
        while (true)
        {
            // Fin de palabra: espacio, salto de línea o fin del rango
            if (textData[pos] == -1 || pos >= end || textData[pos] == -2)
            {
                // textData[pos] is read before pos is compared with end, so an element must exist
                // at index end.
                int wordWidth = measureRange(wordStart, pos);
                int wordX;
                if (lineWidth + wordWidth > maxWidth)
                {
                    // Each wrap first uses up skipLines. Lines skipped this way do not move lineY
                    // and are not drawn. With skipLines 0 the first wrap already moves down 12
                    // pixels.
                    if (--skipLines < 0) lineY += 12;
                    wordX = x;
                    // A word wider than maxWidth is still placed alone on a new line and drawn
                    // unbroken. The 5 pixels are the space after it.
                    lineWidth = wordWidth + 5;
                }//EndIf
                else
                {
                    wordX = lineWidth + x;
                    lineWidth += wordWidth + 5;
                }//EndElse
                // Runs before drawing, so a word that would pass the bottom is never drawn.
                // maxHeight + 1 is what textFits reads as not fitting.
                if (y + maxHeight <= lineY + 12) return maxHeight + 1;
                if (skipLines <= 0 && draw) drawText(textData, wordX, lineY, wordStart, pos);
                if (textData[pos] == -2)
                {
                    // Each -2 in a row adds one line, so repeated breaks leave empty lines.
                    for (; textData[pos] == -2; pos++)
                    {
                        if (--skipLines < 0) lineY += 12;
                    }//EndFor
                    lineWidth = 0;
                    wordStart = pos;
                }//EndIf
                else
                {
                    wordStart = pos + 1;
                }//EndElse
                // Gives the height above the last line's top, not including that line.
                if (pos >= end) return lineY - y;
            }//EndIf
            pos++;
        }//EndWhile
    }//EndMethod


    /// <summary>
    /// Carga el texto de un archivo de datos
    /// </summary>
    public static final void loadText(int textIndex)
    {
        textData = readPackBytes(textIndex);
    }//EndMethod


    /// <summary>
    /// Mide el ancho en píxeles de un tramo del texto
    /// </summary>
    public static final int measureRange(int start, int end)
    {
        pushState();
        int res = 0;
        for (int f = start; f < end; f++)
        {
            res += getFrameWidth(textData[f], 0) + 1;
        }//EndFor
        popState();
        return res;
    }//EndMethod


    /// <summary>
    /// Mide el ancho en píxeles de una línea del texto
    /// </summary>
    public static final int measureLine(int start)
    {
        pushState();
        int res = 0;
        for (int f = start; textData[f] != -2; f++)
        {
            // Los espacios miden 5 píxeles
            if (textData[f] == -1)
            {
                res += 5;
            }//EndIf
            else
            {
                res += getFrameWidth(textData[f], 0) + 1;
            }//EndElse
        }//EndFor
        popState();
        return res;
    }//EndMethod


    /// <summary>
    /// Obtiene el ancho de la línea más larga
    /// </summary>
    public static final int maxLineWidth(int[] n_hor)
    {
        int part2 = 0;
        int rest;
        for (int f = 0; f < n_hor.length; f++)
        {
            if ((rest = measureLine(n_hor[f])) > part2) part2 = rest;
        }//EndFor
        return part2;
    }//EndMethod


    /// <summary>
    /// Guarda el slot actual y selecciona la fuente del texto
    /// </summary>
    public static final void pushState()
    {
        // There is only one saved state. When the font is already selected nothing is saved, so
        // the earlier savedSlot and savedFrame are kept.
        if (currentActor == textSlot && slots[currentActor].currentFrame == textFrame) return;
        savedSlot = currentActor;
        savedFrame = currentFrame;
        setFrame(textSlot, textFrame);
    }//EndMethod


    /// <summary>
    /// Restaura el slot guardado por pushState
    /// </summary>
    public static final void popState()
    {
        // Restores only when something was saved and the saved slot is not the current one.
        if (savedSlot != currentActor && savedSlot != -1) { setFrame(savedSlot, savedFrame); }
    }//EndMethod


    /// <summary>
    /// Inicializa el sonido
    /// </summary>
    public static final void initSound()
    {
        ptPlay = new Player[ptBgm.length];
        soundState = new byte[ptBgm.length];
        ptLoop = new boolean[ptBgm.length];
        canInterrupt = new boolean[ptBgm.length];
        currentSound = -1;
        soundEnabled = true;
    }//EndMethod


    /// <summary>
    /// Descuenta el tiempo del sonido actual y lo detiene al terminar
    /// </summary>
    public static final void updateSound()
    {
        if (!soundEnabled || currentSound < 0) return;
        // Looping sounds never time out. Only one-shot sounds are stopped by their duration.
        if (soundState[currentSound] != 0x1 || ptLoop[currentSound]) return;

        // Subtracts the time passed since the last tick. soundLastTick only moves forward while
        // the sound is still playing.
        soundTimeLeft -= System.currentTimeMillis() - soundLastTick;
        if (soundTimeLeft <= 0L)
        {
            stopSound(currentSound);
            return;
        }//EndIf
        soundLastTick = System.currentTimeMillis();
    }//EndMethod


    /// <summary>
    /// Detiene el sonido actual, si lo hay
    /// </summary>
    public static final void stopCurrentSound()
    {
        if (currentSound > -1) stopSound(currentSound);
    }//EndMethod


    /// <summary>
    /// Crea y prepara el reproductor de un sonido
    /// </summary>
    private static final boolean realizeSound(int i)
    {
        if (i < 0) return false;
        try
        {
            InputStream resourceAsStream = Class.forName("b").getResourceAsStream(ptBgm[i]);
            ptPlay[i] = Manager.createPlayer(resourceAsStream, soundTypes[i]);
            ptPlay[i].realize();
            ptPlay[i].prefetch();
        }
        catch (Exception e) { ptPlay[i] = null; }
        if (ptPlay[i] != null) return true;
        else return false;
    }//EndMethod


    /// <summary>
    /// Reproduce un sonido
    /// </summary>
    public static final void playSound(int i)
    {
        // Asking for the sound that is already current does not restart it.
        if (!soundEnabled || i < 0 || currentSound == i) return;
        if (currentSound > -1)
        {
            // A new sound replaces the current one only if its canInterrupt flag is set. Otherwise
            // the request is dropped.
            if (!canInterrupt[i]) return;
            stopSound(currentSound);
        }//EndIf
        try
        {
            // Rewinds so every play starts from the beginning. A loop count of -1 repeats until
            // stopped. The player must have been created by realizeSound.
            ptPlay[i].setMediaTime(0L);
            ptPlay[i].setLoopCount((ptLoop[i] ? -1 : 1));
            ptPlay[i].start();
        }
        catch (Exception e) {}
        // This bookkeeping runs even when starting failed, so timing still ends a one-shot sound
        // after its duration.
        currentSound = i;
        soundState[i] = 1;
        soundTimeLeft = durations[i];
        soundLastTick = System.currentTimeMillis();
    }//EndMethod


    /// <summary>
    /// Detiene un sonido si es el que se está reproduciendo
    /// </summary>
    public static final void stopSound(int i)
    {
        // A sound that is not the current one is left alone.
        if (i < 0 || currentSound != i) return;
        try
        {
            ptPlay[i].stop();
        }
        catch (Exception e) {}
        currentSound = -1;
        soundState[i] = 0;
        soundTimeLeft = -1L;
        soundLastTick = 0L;
    }//EndMethod


    /// <summary>
    /// Abre el record del juego; si no existe lo crea
    /// </summary>
    private static final void openRecords()
    {
        // This 235-byte default is written when the store is empty. Afterwards the stored record
        // replaces it.
        ptRecord = new byte[235];
        ptRecord[0] = (byte)0xFF;
        try
        {
            // The game keeps a single record, and the first record added to a new store gets ID 1.
            // readRecord and writeRecord both rely on that ID.
            ptRec = RecordStore.openRecordStore("Goody", true);
            int cnt = ptRec.getNumRecords();

            if (cnt == 0)
            {
                ptRec.addRecord(ptRecord, 0, ptRecord.length);
            }//EndIf
            else
            {
                readRecord();
            }//EndElse
        }
        catch (Exception e)
        {
            // With no store, writeRecord fails and returns false, and readRecord keeps the data in
            // memory.
            ptRec = null;
        }//EndCatch
    }//EndMethod


    /// <summary>
    /// Guarda y cierra el record
    /// </summary>
    private static void closeRecords()
    {
        try
        {
            writeRecord();
            ptRec.closeRecordStore();
        }catch (Exception e){}
        // ptRecord is null after closing, so openRecords must run again before the record is used.
        ptRecord = null;
    }//EndMethod


    /// <summary>
    /// Lee el record guardado
    /// </summary>
    public static final void readRecord()
    {
        try
        {
            byte[]a=ptRec.getRecord(1);
            ptRecord = a;
        }
        catch (Exception e) {return;}
    }//EndMethod


    /// <summary>
    /// Guarda el record
    /// </summary>
    public static final boolean writeRecord()
    {
        try
        {
            ptRec.setRecord(1, ptRecord, 0, ptRecord.length);
        }
        catch (Exception e) { return false; }
        return true;
    }//EndMethod


    /// <summary>
    /// Lee un recurso completo
    /// </summary>
    public static final byte[] readResource(String file)
    {
        byte[] result = null;
        try
        {
            InputStream vector2 = Class.forName("b").getResourceAsStream(file);
            ByteArrayOutputStream ListaSi = new ByteArrayOutputStream();
            // Reads byte by byte until -1. A missing resource makes getResourceAsStream return
            // null, and the result is then null.
            int n = vector2.read();
            while (n >= 0x0)
            {
                ListaSi.write(n);
                n = vector2.read();
            }//EndWhile
            result = ListaSi.toByteArray();
        }
        catch (Exception ioe) {}
        return result;
    }//EndMethod


    /// <summary>
    /// Lee un arreglo de shorts
    /// </summary>
    private static final short[] readShortArray(int length, DataInputStream dat)
    {
        short[] result = null;
        try
        {
            // When a read fails partway, the rest of the array stays zero and the stream position
            // is left where the failure happened.
            result = new short[length];
            for (int f = 0; f < length; f++)
            {
                result[f] = dat.readShort();
            }//EndFor
        }//EndTry
        catch (Exception e) { }
        return result;
    }//EndMethod


    /// <summary>
    /// Lee un entero de 4 bytes (big endian)
    /// </summary>
    public static final int readInt(byte[] b, int index)
    {
        // Returns 0 instead of throwing when the four bytes do not fit inside the array.
        if (index < 0 || index + 3 >= b.length) return 0;
        int n = (b[index] & 0xFF) << 24;
        n |= (b[index + 1] & 0xFF) << 16;
        n |= (b[index + 2] & 0xFF) << 8;
        n |= b[index + 3] & 0xFF;
        return n;
    }//EndMethod


    /// <summary>
    /// Abre un archivo de datos
    /// </summary>
    public static final InputStream openPackStream(int id)
    {
        try
        {
            return Class.forName("b").getResourceAsStream("/" + packFiles[id]);
        }
        catch (Exception e) { return null; }
    }//EndMethod


    /// <summary>
    /// Lee un archivo de datos completo
    /// </summary>
    public static final byte[] readPackBytes(int id)
    {
        return readResource("/" + packFiles[id]);
    }//EndMethod


    /// <summary>
    /// Inicializa la fuente y su alto
    /// </summary>
    private static final void initFont()
    {
        // System face, plain style, small size.
        fuente = Font.getFont(0, 0, 8);
        fontHeight = fuente.getHeight();
    }//EndMethod
}
