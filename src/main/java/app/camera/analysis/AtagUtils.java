/*
 * Static helpers shared by a camera and file-tagging app, grouped around capture requests,
 * executors, public storage folders, AES-GCM wrapping and small UI and math conversions.
 * buildCaptureRequest turns a CaptureConfig into a Camera2 request. It resolves surfaces, picks a
 * template, then calls applyCaptureIntent and applyConfigOptions before adding targets.
 * saveTaggedCopy classifies a file by extension and copies it into the folder from
 * getTagDirectory, which isInTagDirectory also checks against. It then records a sha256Fingerprint
 * of the source in private preferences. ensureKeystoreKey must run before wrapWithKeystoreKey, and
 * decryptLayers undoes exactly what encryptLayers builds.
 */
package app.camera.analysis;

import androidx.appcompat.app.AlertDialog;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Typeface;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.security.keystore.KeyGenParameterSpec;
import android.text.SpannableStringBuilder;
import android.util.Range;
import android.view.Surface;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.camera2.internal.compat.CameraAccessExceptionCompat;
import camera.FutureUtils;

import app.camera.ApiUtils;
import androidx.camera.camera2.internal.compat.CameraManagerCompat;
import androidx.camera.camera2.internal.compat.workaround.TemplateParamsOverride;

import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.CameraCaptureResult;
import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.camera2.interop.CaptureRequestOptions;
import androidx.camera.core.impl.StreamSpec;
import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.DeferrableSurfaces;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;

import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.jvm.internal.Intrinsics;

import com.google.common.util.concurrent.ListenableFuture;
import androidx.concurrent.futures.AbstractResolvableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import androidx.emoji2.text.MetadataRepo;

import com.google.android.material.shape.MaterialShapeDrawable;

import app.ui.DialogShowListener;
import app.ui.DialogChoiceListener;
import app.ui.DialogOptionListener;

import com.google.android.material.shape.CornerTreatment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.display.DisplayConfig;

import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.RoundedCornerTreatment;
import androidx.core.view.ViewCompat;
import kotlin.reflect.KClass;



import info.evromex.atag.MainActivity;





import license.DemoStateListener;



import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The class has no fields, so the static helpers share no in-memory state. The instance members
 * are default or abstract hooks for subclasses.
 */
public abstract class AtagUtils {
   public static long framesToNanos(int sampleRate, long frames) {
      long rate = (long)sampleRate;
      ApiUtils.checkArgumentWithMessage("sampleRate must be greater than 0.", rate > 0L);
      long nanosPerSecond = TimeUnit.SECONDS.toNanos(1L);
      // The multiplication runs before the division so that sub-second precision is kept. For
      // example, 24000 frames at 48000 Hz gives 1e9 * 24000 / 48000 = 500,000,000 ns. The product
      // has to fit in a long, which limits frames to about 9.2 billion.
      return nanosPerSecond * frames / rate;
   }

   /**
    * Returns the application context, adjusted so that it carries the same device id (API 34+) and
    * attribution tag (API 30+) as the given context. The device step runs first, so the
    * attribution context is then derived from the device context.
    */
   public static Context wrapContext(Context context) {
      Context applicationContext = context.getApplicationContext();
      int sdkInt = Build.VERSION.SDK_INT;
      if (sdkInt >= 34) {
         int deviceId = context.getDeviceId();
         if (deviceId != applicationContext.getDeviceId()) {
            applicationContext = applicationContext.createDeviceContext(deviceId);
         }
      }

      if (sdkInt >= 30) {
         String attributionTag = context.getAttributionTag();
         if (!Objects.equals(attributionTag, applicationContext.getAttributionTag())) {
            applicationContext = applicationContext.createAttributionContext(attributionTag);
         }
      }

      return applicationContext;
   }

   public static final Class boxedClassOf(KClass type) {
      Intrinsics.checkNotNullParameter(type, "<this>");
      // The cast requires the KClass to be one backed by a Java class, as Kotlin class references
      // are. Primitive classes then map to their wrapper types, so int.class becomes
      // Integer.class, while any other class comes back unchanged.
      Class javaClass = ((ClassBasedDeclarationContainer)type).getJClass();
      Class boxed;
      if (!javaClass.isPrimitive()) {
         boxed = javaClass;
      } else {
         switch (javaClass.getName()) {
            case "boolean":
               boxed = Boolean.class;
               break;
            case "byte":
               boxed = Byte.class;
               break;
            case "char":
               boxed = Character.class;
               break;
            case "double":
               boxed = Double.class;
               break;
            case "float":
               boxed = Float.class;
               break;
            case "int":
               boxed = Integer.class;
               break;
            case "long":
               boxed = Long.class;
               break;
            case "short":
               boxed = Short.class;
               break;
            case "void":
               boxed = Void.class;
               break;
            default:
               boxed = javaClass;
         }
      }

      return boxed;
   }

   /**
    * Returns CameraX's shared high-priority executor; no executor is created here.
    */
   public static Executor getAppSingleton() {
      return CameraXExecutors.highPriorityExecutor();

   }

   // Maps a single-bit type flag (1, 2, 4, ... 256) to its bit index.
   public static int bitFlagIndex(int type) {
      // Only exact powers of two from 1 to 256 are accepted. For example, 64 returns 6, while 0 or
      // a combined value such as 3 throws.
      switch (type) {
         case 1:
            return 0;
         case 2:
            return 1;
         case 4:
            return 2;
         case 8:
            return 3;
         case 16:
            return 4;
         case 32:
            return 5;
         case 64:
            return 6;
         case 128:
            return 7;
         case 256:
            return 8;
         default:
         throw new IllegalArgumentException("type needs to be >= FIRST and <= LAST, type=" + type);
      }
   }

   /**
    * Returns CameraX's shared I/O executor.
    */
   public static Executor getCameraSingleton() {
      return CameraXExecutors.ioExecutor();

   }

   /**
    * Input type 0 is EditorInfo.TYPE_NULL, so any other value counts as having an input type.
    */
   public static boolean hasInputType(EditText text) {
      boolean hasType;
      if (text.getInputType() != 0) {
         hasType = true;
      } else {
         hasType = false;
      }

      return hasType;
   }

   public static boolean isInTagDirectory(File file) {
      if (file == null) {
         return false;
      }

      try {
         String canonicalPath = file.getCanonicalPath();
         // Types 1 to 4 cover the pictures, movies, music and documents folders from
         // getTagDirectory. Calling that method creates any of those folders that are missing.
         int[] types = {1, 2, 3, 4};
         int length = types.length;
         for (int index = 0; index < length; index++) {
            // Canonical paths resolve symlinks and ".." before the comparison. The appended
            // separator means the folder itself and a sibling such as a longer folder name
            // starting with the same text do not match; only entries inside the folder do.
            if (canonicalPath.startsWith(getTagDirectory(types[index]).getCanonicalPath() + File.separator)) {
               return true;
            }
         }
      } catch (Exception e) {
         // a path that cannot be resolved counts as outside the tag directories
      }

      return false;
   }

   public static boolean isNetworkAvailable(MainActivity activity) {
      if (activity == null) {
         return false;
      } else {
         ConnectivityManager manager = (ConnectivityManager)activity.getSystemService("connectivity");
         if (manager == null) {
            return false;
         } else {
            Network network = manager.getActiveNetwork();
            if (network == null) {
               return false;
            } else {
               NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
               boolean available;
               // Capability 12 is NET_CAPABILITY_INTERNET and 16 is NET_CAPABILITY_VALIDATED. The
               // network counts as available only when the active network has both, not merely
               // when it is connected.
               if (capabilities != null && capabilities.hasCapability(12) && capabilities.hasCapability(16)) {
                  available = true;
               } else {
                  available = false;
               }

               return available;
            }
         }
      }
   }

   /**
    * Encrypts with the AES key stored in the Android keystore under a fixed alias.
    * ensureKeystoreKey has to have created that key first. The output is the IV followed by the
    * GCM ciphertext with its authentication tag.
    */
   public static byte[] wrapWithKeystoreKey(byte[] data) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load((KeyStore.LoadStoreParameter)null);
      SecretKey key = (SecretKey)keyStore.getKey("atag_db_kek", (char[])null);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // Mode 1 is Cipher.ENCRYPT_MODE. No IV is passed, so the keystore cipher generates a fresh
      // one, which is then read back with getIV.
      cipher.init(1, key);
      byte[] ciphertext = cipher.doFinal(data);
      byte[] iv = cipher.getIV();
      // The IV goes in front because a reader needs it to decrypt. It has to know the IV length to
      // split the array.
      byte[] result = new byte[iv.length + ciphertext.length];
      System.arraycopy(iv, 0, result, 0, iv.length);
      System.arraycopy(ciphertext, 0, result, iv.length, ciphertext.length);
      return result;
   }

   public static ScheduledExecutorService getMainExecutor() {
      return CameraXExecutors.mainThreadExecutor();

   }

   /**
    * Returns null when the resolver gives no descriptor or any IOException occurs, including a
    * missing file.
    */
   public static MappedByteBuffer mapUriToBuffer(Context context, Uri uri) {
      ContentResolver contentResolver = context.getContentResolver();
      try (ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(uri, "r", null)) {
         if (descriptor == null) {
            return null;
         }

         try (FileInputStream stream = new FileInputStream(descriptor.getFileDescriptor())) {
            FileChannel channel = stream.getChannel();
            long size = channel.size();
            // The whole file is mapped read-only. A mapped buffer stays valid after its channel
            // and descriptor are closed, so closing them when the try blocks end does not
            // invalidate the result.
            return channel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
         }
      } catch (IOException e) {
         return null;
      }
   }

   public static File getTagDirectory(int type) {
      String directoryType;
      // Type 1 gives Pictures, 2 gives Movies and 3 gives Music. Any other value, including 4,
      // falls back to Documents.
      switch (type - 1) {
         case 0:
            directoryType = Environment.DIRECTORY_PICTURES;
            break;
         case 1:
            directoryType = Environment.DIRECTORY_MOVIES;
            break;
         case 2:
            directoryType = Environment.DIRECTORY_MUSIC;
            break;
         default:
            directoryType = Environment.DIRECTORY_DOCUMENTS;
      }

      File directory = new File(Environment.getExternalStoragePublicDirectory(directoryType), "ATag");
      // The folder is created on demand. The path is returned whether or not mkdirs succeeds.
      if (!directory.exists()) {
         directory.mkdirs();
      }

      return directory;
   }

   public static byte[] readFileBytes(File file) {
      try {
         int length = (int)file.length();
         byte[] bytes = new byte[length];
         try (FileInputStream stream = new FileInputStream(file)) {
            int read = stream.read(bytes);
            // The file is read with a single call sized to the file length. If that call returns
            // fewer bytes, or any exception occurs, the method gives null. An empty file yields an
            // empty array, because both values are then 0.
            if (read != length) {
               return null;
            }

            return bytes;
         }
      } catch (Exception e) {
         return null;
      }
   }

   public static int roundToInt(float value) {
      float half;
      if (value < 0.0F) {
         half = -0.5F;
      } else {
         half = 0.5F;
      }

      // Adds ±0.5 and truncates toward zero, so halves round away from zero. For example, 2.5
      // becomes 3, -2.5 becomes -3 and -2.4 becomes -2.
      return (int)(value + half);
   }

   /**
    * Keeps the drawable's parent elevation equal to the summed elevation of all of the view's
    * ancestors, so the elevation overlay tint matches the view's real depth.
    */
   public static void updateScrollOffset(View view, MaterialShapeDrawable host) {
      if (host.isElevationOverlayEnabled()) {
         ViewParent parent = view.getParent();

         float elevation;
         // The loop walks every ancestor up to the first parent that is not a View. For example,
         // parents at 4 px and 8 px give 12.
         for(elevation = 0.0F; parent instanceof View; parent = parent.getParent()) {
            View parentView = (View)parent;
            elevation += ViewCompat.getElevation(parentView);
         }

         // The drawable is updated only when the value changed, which avoids redundant updates on
         // repeated calls.
         if (host.getParentAbsoluteElevation() != elevation) {
            host.setParentAbsoluteElevation(elevation);
         }
      }

   }

   public static void applyConfigOptions(CaptureRequest.Builder builder, Config config) {
      CaptureRequestOptions.Builder configBuilder = CaptureRequestOptions.Builder.from(config);
      CaptureRequestOptions bundle = configBuilder.build();

      for (Config.Option option : bundle.listOptions()) {
         // Every option in a CaptureRequestOptions bundle uses a Camera2 CaptureRequest.Key as its
         // token, so the cast holds.
         CaptureRequest.Key key = (CaptureRequest.Key) option.getToken();

         try {
            // The builder throws IllegalArgumentException for keys it rejects. Catching it here
            // lets the remaining options still be applied.
            builder.set(key, bundle.retrieveOption(option));
         } catch (IllegalArgumentException e) {
            // keys the builder rejects are skipped
            Objects.toString(key);
         }
      }

   }

   /**
    * Stores the text around the cursor and the selection bounds in the EditorInfo extras, under
    * the keys that EditorInfoCompat reads. The extras Bundle is created first if the editor has
    * none.
    */
   public static void setSurroundingText(EditorInfo info, CharSequence text, int selectionHead, int selectionEnd) {
      if (info.extras == null) {
         info.extras = new Bundle();
      }

      SpannableStringBuilder surroundingText;
      // The text is copied into a SpannableStringBuilder, so later edits to the source do not
      // change what was stored. A null text is stored as null.
      if (text != null) {
         surroundingText = new SpannableStringBuilder(text);
      } else {
         surroundingText = null;
      }

      info.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", surroundingText);
      info.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", selectionHead);
      info.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selectionEnd);
   }

   public static void applyCaptureIntent(CaptureRequest.Builder builder, int templateType, TemplateParamsOverride settings) {
      Map<CaptureRequest.Key, Object> intentOptions;
      // Template 3 is TEMPLATE_RECORD. When the override settings have parameters for it, the
      // capture intent is forced to 1, CONTROL_CAPTURE_INTENT_PREVIEW.
      if (templateType == 3 && !settings.getOverrideParams(templateType).isEmpty()) {
         HashMap<CaptureRequest.Key, Object> options = new HashMap<>();
         options.put(CaptureRequest.CONTROL_CAPTURE_INTENT, 1);
         intentOptions = Collections.unmodifiableMap(options);
      } else if (templateType == 4) {
         if (!settings.getOverrideParams(templateType).isEmpty()) {
            HashMap<CaptureRequest.Key, Object> options = new HashMap<>();
            options.put(CaptureRequest.CONTROL_CAPTURE_INTENT, 2);
            intentOptions = Collections.unmodifiableMap(options);
         } else {
            intentOptions = Collections.emptyMap();
         }
      } else {
         intentOptions = Collections.emptyMap();
      }

      for (Map.Entry<CaptureRequest.Key, Object> entry : intentOptions.entrySet()) {
         builder.set(entry.getKey(), entry.getValue());
      }

   }

   public static void showDemoExpiredDialog(MainActivity activity, DemoStateListener listener) {
      LinearLayout layout = new LinearLayout(activity);
      layout.setOrientation(1);
      // Padding is converted from dp with the activity's display density. For example, 22 dp at
      // density 2.0 becomes 44 px of side padding.
      int horizontalPadding = dpToPx(activity, 22);
      int topPadding = dpToPx(activity, 8);
      layout.setPadding(horizontalPadding, topPadding, horizontalPadding, 0);
      TextView message = new TextView(activity);
      message.setText("Thanks for trying A-Tag. Your 3-day demo has ended.\n\nFiles you signed are still verifiable, anyone can verify an A-Tagged file free, no app needed.");
      layout.addView(message);
      MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
      builder.setTitle("Demo expired");
      builder.setView(layout);
      // The dialog cannot be dismissed by back or an outside tap. The neutral button gets its
      // listener from DialogShowListener once the dialog shows.
      builder.setCancelable(false);
      // The positive and negative buttons get their listeners directly. Orientation 1 on the
      // layout above is LinearLayout.VERTICAL, which stacks the message.
      DialogOptionListener verifyListener = new DialogOptionListener(activity, 0);
      builder.setPositiveButton("Verify online free", verifyListener);
      builder.setNeutralButton("Send feedback", null);
      DialogChoiceListener registerListener = new DialogChoiceListener(listener, 0, activity);
      builder.setNegativeButton("Register again", registerListener);
      AlertDialog dialog = builder.create();
      dialog.setOnShowListener(new DialogShowListener(dialog, activity, listener));
      dialog.show();
   }

   /**
    * Returns null when there is no device or the config lists no surfaces. It throws
    * IllegalArgumentException when a configured surface has no entry in surfaceMap.
    */
   public static CaptureRequest buildCaptureRequest(CaptureConfig config, CameraDevice device, HashMap surfaceMap, boolean zeroShutterLag, TemplateParamsOverride settings) throws CameraAccessException {
      if (device == null) {
         return null;
      } else {
         List configuredSurfaces = Collections.unmodifiableList(config.getSurfaces());
         ArrayList<Surface> surfaces = new ArrayList<>();

         for (DeferrableSurface deferrableSurface : (List<DeferrableSurface>) configuredSurfaces) {
            // Each DeferrableSurface is looked up in the map of already configured Surfaces. The
            // targets must be ones the session was created with.
            Surface surface = (Surface)surfaceMap.get(deferrableSurface);
            if (surface == null) {
               throw new IllegalArgumentException("DeferrableSurface not in configuredSurfaceMap");
            }

            surfaces.add(surface);
         }

         if (surfaces.isEmpty()) {
            return null;
         } else {
            int templateType = config.getTemplateType();
            CameraCaptureResult resultHolder;
            CaptureRequest.Builder builder;
            // Template 5 is TEMPLATE_ZERO_SHUTTER_LAG. If the config carries a TotalCaptureResult,
            // a reprocess request is built from that earlier result instead of a new template.
            if (templateType == 5 && (resultHolder = config.getCameraCaptureResult()) != null && resultHolder.getCaptureResult() instanceof TotalCaptureResult) {
               builder = device.createReprocessCaptureRequest((TotalCaptureResult)resultHolder.getCaptureResult());
            } else if (templateType == 5) {
               // Without a result to reprocess, template 5 falls back to 1 (TEMPLATE_PREVIEW) when
               // zeroShutterLag is true, or to 2 (TEMPLATE_STILL_CAPTURE) otherwise.
               builder = device.createCaptureRequest(zeroShutterLag ? 1 : 2);
            } else {
               builder = device.createCaptureRequest(templateType);
            }

            // The capture intent is set before the config options, so a CONTROL_CAPTURE_INTENT
            // carried in those options later replaces it.
            applyCaptureIntent(builder, templateType, settings);
            Config options = config.getImplementationOptions();
            Object fpsRange = StreamSpec.FRAME_RATE_RANGE_UNSPECIFIED;

            try {
               fpsRange = config.getExpectedFrameRateRange();
            } catch (IllegalArgumentException e) {
               // option not set, the unspecified range stays
            }

            // A missing frame-rate option leaves the unspecified sentinel range. In that case
            // CONTROL_AE_TARGET_FPS_RANGE is not set at all, and the template's default applies.
            Range range = (Range)fpsRange;
            Objects.requireNonNull(range);
            Object targetFpsRange = StreamSpec.FRAME_RATE_RANGE_UNSPECIFIED;
            if (!range.equals(targetFpsRange)) {
               CaptureRequest.Key key = CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE;

               try {
                  targetFpsRange = config.getExpectedFrameRateRange();
               } catch (IllegalArgumentException e) {
                  // option not set, the unspecified range stays
               }

               Range targetRange = (Range)targetFpsRange;
               Objects.requireNonNull(targetRange);
               builder.set(key, targetRange);
            }

            // If either stabilization mode is 1, video stabilization is turned off (0). Otherwise
            // a preview mode of 2 selects 2, PREVIEW_STABILIZATION, and a video mode of 2 selects
            // 1, ON. For example, preview 0 with video 2 sets 1. Any other combination leaves the
            // key untouched.
            if (config.getPreviewStabilizationMode() != 1 && config.getVideoStabilizationMode() != 1) {
               if (config.getPreviewStabilizationMode() == 2) {
                  builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, 2);
               } else if (config.getVideoStabilizationMode() == 2) {
                  builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, 1);
               }
            } else {
               builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, 0);
            }

            Config.Option rotationOption = CaptureConfig.OPTION_ROTATION;
            if (options.containsOption(rotationOption)) {
               builder.set(CaptureRequest.JPEG_ORIENTATION, (Integer)options.retrieveOption(rotationOption));
            }

            Config.Option qualityOption = CaptureConfig.OPTION_JPEG_QUALITY;
            if (options.containsOption(qualityOption)) {
               // The quality is narrowed to a byte because JPEG_QUALITY takes a Byte. Values from
               // 1 to 100 fit.
               builder.set(CaptureRequest.JPEG_QUALITY, ((Integer)options.retrieveOption(qualityOption)).byteValue());
            }

            // This runs after the explicit settings, so any Camera2 key in the implementation
            // options overrides the value set above.
            applyConfigOptions(builder, options);

            for (Surface surface : surfaces) {
               builder.addTarget(surface);
            }

            // The tag bundle travels with the request, so it can be read back from the capture
            // result.
            builder.setTag(config.getTagBundle());
            return builder.build();
         }
      }
   }

   public static long bytesToFrames(int bytesPerFrame, long bytes) {
      long frameSize = (long)bytesPerFrame;
      ApiUtils.checkArgumentWithMessage("bytesPerFrame must be greater than 0.", frameSize > 0L);
      // Integer division drops a partial frame. For example, 10 bytes at 4 bytes per frame gives 2
      // frames.
      return bytes / frameSize;
   }

   /**
    * Returns 0 for an empty array. The int sum wraps on overflow, as Java int arithmetic does.
    */
   public static int sumOf(int[] values) {
      int length = values.length;
      int index = 0;

      int sum;
      for(sum = 0; index < length; ++index) {
         sum += values[index];
      }

      return sum;
   }

   public static ListenableFuture createCaptureSessionFuture(List surfaces, Executor executor, ScheduledExecutorService scheduler) {
      // Resolves the Surfaces of all given DeferrableSurfaces. The result fails if they are not
      // ready within 5000 ms, with the timeout scheduled on the given scheduler.
      return DeferrableSurfaces.surfaceListWithTimeout(surfaces, false, 5000L, executor, scheduler);
   }

   // Peels 100 nested AES-GCM layers; each layer is a 32-byte key followed by the IV and ciphertext of the next layer.
   public static byte[] decryptLayers(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      // The input is copied rather than zeroed, so the caller's array stays intact. Its layout is
      // a 32-byte key, then a 12-byte IV, then ciphertext with a 16-byte tag.
      byte[] key = Arrays.copyOfRange(data, 0, 32);
      byte[] payload = Arrays.copyOfRange(data, 32, data.length);

      for(int layer = 0; layer < 100; ++layer) {
         byte[] plaintext = null;
         try {
            byte[] iv = Arrays.copyOfRange(payload, 0, 12);
            byte[] ciphertext = Arrays.copyOfRange(payload, 12, payload.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 2 is Cipher.DECRYPT_MODE, and the 128-bit tag length matches encryptLayers. A
            // wrong key or altered byte makes doFinal throw instead of returning data.
            cipher.init(2, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            plaintext = cipher.doFinal(ciphertext);
            // Each layer's key and payload are zeroed as soon as they have been used, so only one
            // layer's secrets are in memory at a time.
            Arrays.fill(key, (byte)0);
            Arrays.fill(payload, (byte)0);
            // The hundredth decryption yields the original data, which is returned without being
            // zeroed. Every earlier plaintext is split into the next key and payload and then
            // cleared.
            if (layer == 99) {
               return plaintext;
            }

            key = Arrays.copyOfRange(plaintext, 0, 32);
            payload = Arrays.copyOfRange(plaintext, 32, plaintext.length);
            Arrays.fill(plaintext, (byte)0);
         } catch (Exception e) {
            // On any failure, all buffers still held are cleared before the exception is rethrown
            // to the caller.
            Arrays.fill(key, (byte)0);
            Arrays.fill(payload, (byte)0);
            if (plaintext != null) {
               Arrays.fill(plaintext, (byte)0);
            }

            throw e;
         }
      }

      return null;
   }

   public static void writeBytes(File file, byte[] data) throws IOException {
      // Creates or truncates the file. try-with-resources closes the stream even when the write
      // throws.
      try (FileOutputStream stream = new FileOutputStream(file)) {
         stream.write(data);
      }
   }

   // Wraps the data in 100 AES-GCM layers, each prefixed with its own random 32-byte key.
   public static byte[] encryptLayers(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      // The input is copied first because each round zeroes the previous buffer, and this keeps
      // the caller's array unchanged.
      byte[] current = Arrays.copyOf(data, data.length);

      for(int layer = 0; layer < 100; ++layer) {
         byte[] key = null;

         try {
            // Each layer gets its own random 256-bit key and 96-bit IV, drawn from SecureRandom.
            key = new byte[32];
            (new SecureRandom()).nextBytes(key);
            byte[] iv = new byte[12];
            (new SecureRandom()).nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(1, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] ciphertext = cipher.doFinal(current);
            int length = ciphertext.length;
            // Each round adds 60 bytes: 12 for the IV, 16 for the GCM tag and 32 for the key.
            // After 100 rounds, a 10-byte input therefore grows to 6010 bytes.
            int sealedLength = length + 12;
            byte[] sealed = new byte[sealedLength];
            System.arraycopy(iv, 0, sealed, 0, 12);
            System.arraycopy(ciphertext, 0, sealed, 12, ciphertext.length);
            Arrays.fill(current, (byte)0);
            // The extra 44 bytes are the 32-byte key plus the 12-byte IV. The new buffer is that
            // key followed by the sealed IV and ciphertext, which is exactly the shape
            // decryptLayers splits.
            current = new byte[length + 44];
            System.arraycopy(key, 0, current, 0, 32);
            System.arraycopy(sealed, 0, current, 32, sealedLength);
            Arrays.fill(key, (byte)0);
         } catch (Exception e) {
            Arrays.fill(current, (byte)0);
            if (key != null) {
               Arrays.fill(key, (byte)0);
            }

            throw e;
         }
      }

      // The outermost key is in the clear at the front, so anyone holding this array can peel
      // every layer.
      return current;
   }

   public static File saveTaggedCopy(File source, String name, Context context) {
      // Returns null for a null, missing or empty source. Otherwise it returns the new file, or
      // null if copying fails.
      if (source != null && source.exists() && source.length() != 0L) {
         int type;
         if (name != null) {
            int dotIndex = name.lastIndexOf(46);
            String extension;
            if (dotIndex >= 0) {
               // Only the text after the last dot, lower-cased, is used. For example, "Clip.MP4"
               // gives "mp4" and type 2.
               extension = name.substring(dotIndex + 1).toLowerCase(Locale.US);
            } else {
               extension = "";
            }

            switch (extension) {
               case "aac":
               case "flac":
               case "m4a":
               case "mp3":
               case "ogg":
               case "wav":
                  type = 3;
                  break;
               case "3gp":
               case "avi":
               case "m4v":
               case "mkv":
               case "mp4":
               case "mov":
               case "webm":
                  type = 2;
                  break;
               case "bmp":
               case "gif":
               case "jpg":
               case "jpeg":
               case "heic":
               case "heif":
               case "png":
               case "webp":
                  type = 1;
                  break;
               // For extensions not in the fixed lists, the platform MIME table decides. Image,
               // video and audio types map to 1, 2 and 3, and anything else stays at 4
               // (documents).
               default:
                  String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                  type = 4;
                  if (mimeType != null) {
                     if (mimeType.startsWith("image/")) {
                        type = 1;
                     } else if (mimeType.startsWith("video/")) {
                        type = 2;
                     } else if (mimeType.startsWith("audio/")) {
                        type = 3;
                     }
                  }
            }
         } else {
            type = 4;
         }

         File directory = getTagDirectory(type);
         String fileName;
         if (name != null && !name.isEmpty()) {
            // Path separators, colon, wildcard, quote, angle-bracket and pipe characters become
            // underscores. The type was chosen from the unsanitized name.
            fileName = name.replaceAll("[/\\\\:*?\"<>|]", "_");
         } else {
            fileName = "untitled";
         }

         File target = new File(directory, fileName);
         // The dot must be past the first character to count as an extension, so ".hidden" is
         // treated as all base name.
         if (target.exists()) {
            int dotIndex = fileName.lastIndexOf(46);
            String baseName;
            if (dotIndex > 0) {
               baseName = fileName.substring(0, dotIndex);
            } else {
               baseName = fileName;
            }

            String extensionSuffix = "";
            if (dotIndex > 0) {
               extensionSuffix = fileName.substring(dotIndex);
            }

            // For example, "clip.mp4" already present becomes "clip-tagged.mp4". If that exists
            // too, "clip-tagged-2.mp4", "-3" and so on are tried until a free name is found.
            target = new File(directory, baseName + "-tagged" + extensionSuffix);
            int counter = 2;
            while (target.exists()) {
               target = new File(directory, baseName + "-tagged-" + counter + extensionSuffix);
               counter++;
            }
         }

         // Copies in 8 KiB chunks until read returns -1. Both streams are closed by
         // try-with-resources.
         try (FileInputStream input = new FileInputStream(source);
              FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];

            while(true) {
               int read = input.read(buffer);
               if (read == -1) {
                  break;
               }

               output.write(buffer, 0, read);
            }
         } catch (Exception e) {
            e.getMessage();
            // A partly written target is removed, so a failed copy leaves no file behind.
            target.delete();
            return null;
         }

         if (context != null) {
            // The fingerprint is taken from the source file and maps to the new path in the
            // private "atag_dedup" preferences. apply writes asynchronously.
            String fingerprint = sha256Fingerprint(source);
            if (fingerprint != null) {
               context.getSharedPreferences("atag_dedup", 0).edit().putString(fingerprint, target.getAbsolutePath()).apply();
            }

            try {
               // Scanning makes the new file visible in the media store. Any failure there leaves
               // the saved copy in place.
               MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()}, null, null);
            } catch (Exception e) {
               // media scanning is best effort
            }
         }

         return target;
      } else {
         return null;
      }
   }

   /**
    * Family 1 gives cut corners. Every other value, including 0, gives rounded corners.
    */
   public static CornerTreatment createLayoutStrategy(int family) {
      CornerTreatment strategy;
      if (family != 0) {
         if (family != 1) {
            strategy = new RoundedCornerTreatment();
         } else {
            strategy = new CutCornerTreatment();
         }
      } else {
         strategy = new RoundedCornerTreatment();
      }

      return strategy;
   }

   // Doubles a 16-byte block in GF(2^128), reducing with 0x87 when the top bit is set.
   public static byte[] multiplyByX(byte[] block) {
      if (block.length == 16) {
         byte[] result = new byte[16];

         for(int index = 0; index < 16; ++index) {
            // Each byte is shifted left, and the top bit of the next byte is carried into its low
            // bit. The last byte receives no carry.
            result[index] = (byte)(block[index] << 1 & 254);
            if (index < 15) {
               int next = index + 1;
               result[index] = (byte)((byte)(block[next] >> 7 & 1) | result[index]);
            }
         }

         // Because block[0] is a signed byte, the arithmetic shift by 7 gives -1 when its top bit
         // is set and 0 otherwise. Masking with 135 (0x87) then applies the reduction only when
         // needed. For example, 0x80 followed by zeros becomes all zeros ending in 0x87.
         result[15] = (byte)(result[15] ^ (byte)(block[0] >> 7 & 135));
         return result;
      } else {
         throw new IllegalArgumentException("value must be a block.");
      }
   }

   /**
    * Returns null unless both ids "0" and "1" are present and the swap condition below matches.
    * LENS_FACING 0 is front and 1 is back.
    */
   public static String findBackCameraId(CameraManagerCompat cameras, Integer lensFacing, List cameraIds) throws CameraAccessExceptionCompat {
      String cameraId = null;
      if (lensFacing == null) {
         return null;
      } else {
         if (cameraIds.contains("0") && cameraIds.contains("1")) {
            if (lensFacing.intValue() == 1) {
               // A back-facing request returns "1" only when camera "0" itself faces back.
               if (((Integer)cameras.getCameraCharacteristicsCompat("0").get(CameraCharacteristics.LENS_FACING)).intValue() == 1) {
                  cameraId = "1";
               }
            } else if (lensFacing.intValue() == 0
                  && ((Integer)cameras.getCameraCharacteristicsCompat("1").get(CameraCharacteristics.LENS_FACING)).intValue() == 0) {
               // A front-facing request returns "0" only when camera "1" itself faces front.
               cameraId = "0";
            }
         }

         return cameraId;
      }
   }

   /**
    * Odd-length input throws before any parsing. Each pair of characters becomes one byte, so
    * "0aff" gives {0x0a, 0xff}.
    */
   public static byte[] hexToBytes(String hex) {
      int hexLength = hex.length();
      int index = 0;
      if (hexLength % 2 != 0) {
         throw new IllegalArgumentException("Expected a string of even length");
      } else {
         int length = hex.length() / 2;
         byte[] bytes = new byte[length];

         while(index < length) {
            int position = index * 2;
            // Character.digit accepts upper- and lower-case hex and returns -1 for anything else,
            // which leads to the exception below.
            int high = Character.digit(hex.charAt(position), 16);
            int low = Character.digit(hex.charAt(position + 1), 16);
            if (high != -1 && low != -1) {
               bytes[index] = (byte)(high * 16 + low);
               ++index;
            } else {
               throw new IllegalArgumentException("input is not hexadecimal");
            }
         }

         return bytes;
      }
   }

   /**
    * Returns CameraX's shared audio executor.
    */
   public static Executor getThreadPoolHolder() {
      return CameraXExecutors.audioExecutor();

   }

   /**
    * Euclidean distance computed in double and narrowed to float. For example, (0,0) to (3,4)
    * gives 5.
    */
   public static float distance(float x1, float y1, float x2, float y2) {
      double dx = (double)(x1 - x2);
      double dy = (double)(y1 - y2);
      return (float)Math.sqrt(dy * dy + dx * dx);
   }

   /**
    * The int differences are taken before they are widened to double.
    */
   public static float distance(int x1, int y1, int x2, int y2) {
      double dx = (double)(x1 - x2);
      float result = (float)Math.sqrt((double)(y1 - y2) * (double)(y1 - y2) + dx * dx);
      return result;
   }

   /**
    * Math.round rounds to the nearest pixel. For example, 22 dp at density 2.625 is 57.75, which
    * becomes 58.
    */
   public static int dpToPx(MainActivity activity, int dp) {
      float density = activity.getResources().getDisplayMetrics().density;
      return Math.round((float)dp * density);
   }

   public static String toHex(byte[] bytes) {
      StringBuilder builder = new StringBuilder(bytes.length * 2);
      int length = bytes.length;

      for(int index = 0; index < length; ++index) {
         // Masking with 255 turns a negative byte into 0–255, and the value is then split into
         // high and low nibbles. For example, -1 becomes "ff". The output is lower-case, and an
         // empty array gives "".
         int value = bytes[index] & 255;
         String digits = "0123456789abcdef";
         builder.append(digits.charAt(value / 16));
         builder.append(digits.charAt(value % 16));
      }

      return builder.toString();
   }

   /**
    * Idempotent: an AES key is generated under the fixed alias only when none exists yet. Later
    * calls keep the same key.
    */
   public static void ensureKeystoreKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load((KeyStore.LoadStoreParameter)null);
      if (!keyStore.containsAlias("atag_db_kek")) {
         KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
         // Purpose 3 is PURPOSE_ENCRYPT | PURPOSE_DECRYPT. The key is 256-bit and limited to GCM
         // with no padding, matching the cipher in wrapWithKeystoreKey.
         generator.init((new KeyGenParameterSpec.Builder("atag_db_kek", 3)).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
         generator.generateKey();
      }
   }

   // Hashes the file length together with its first and last 64 KiB.
   public static String sha256Fingerprint(File file) {
      // Returns 64 lower-case hex characters. It returns null for a missing file or any exception.
      if (file != null && file.exists()) {
         try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long length = file.length();

            // The length is hashed as 8 bytes, lowest byte first, so files whose sampled bytes
            // match but whose lengths differ still hash differently.
            for(int shift = 0; shift < 8; ++shift) {
               digest.update((byte)((int)(length >>> shift * 8)));
            }

            byte[] buffer = new byte[65536];
            try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
               // The head read covers min(64 KiB, length) bytes. Bytes between the head and tail
               // ranges do not affect the result.
               int read = input.read(buffer, 0, (int)Math.min(65536L, length));
               if (read > 0) {
                  digest.update(buffer, 0, read);
               }

               // The tail is read only for files over 64 KiB, and it can overlap the head. For
               // example, for a length of 100000, the head is bytes 0–65535 and the tail starts at
               // 34464.
               if (length > 65536L) {
                  input.seek(Math.max(0L, length - 65536L));
                  int tailRead = input.read(buffer, 0, 65536);
                  if (tailRead > 0) {
                     digest.update(buffer, 0, tailRead);
                  }
               }
            }

            StringBuilder builder = new StringBuilder();
            byte[] hash = digest.digest();
            int hashLength = hash.length;

            for(int index = 0; index < hashLength; ++index) {
               builder.append(String.format(Locale.US, "%02x", hash[index]));
            }

            return builder.toString();
         } catch (Exception e) {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Default drag ranges are 0. Subclasses override them to allow movement on an axis.
    */
   public int getHorizontalDragRange(View view) {
      return 0;
   }

   public int getVerticalDragRange() {
      return 0;
   }

   /**
    * Default no-op; subclasses may override it.
    */
   public void onStateTouched(View view, int pointerId) {
   }

   /**
    * Concrete subclasses must implement each abstract hook below. None of the static helpers above
    * call them.
    */
   public abstract void onDataReceived(MetadataRepo payload);

   public abstract void onStateChanged(int state);

   public abstract View getChildViewAt(int index);

   public abstract boolean canHandle();

   public abstract void onViewMoved(View view, int left, int top);

   public abstract void onViewFling(View view, float velocityX, float velocityY);

   public abstract void onThreadAssigned(Object event, Thread thread);

   public abstract void onTypefaceChanged(Typeface typeface, boolean fromCache);

   public abstract void onIndexChanged(int index);

   public abstract void onFailure(Throwable error);

   public abstract void onSwapped(Object current, Object next);

   public abstract boolean acceptPayload(AbstractResolvableFuture payload, Object expected, Object update);

   public abstract boolean acceptEvents(AbstractResolvableFuture payload, Object expected, Object update);

   public abstract boolean acceptValues(AbstractResolvableFuture payload, Object expected, Object update);

   public abstract int clampHorizontal(View view, int left);

   public abstract int clampVertical(View view, int top);

   public abstract boolean tryCaptureView(View view, int pointerId);
}
