/*
 * Decodes an Aztec symbol from a binary image by running the Detector and Decoder, first on the
 * normal reading and, if that fails, on the mirrored one. The Detector is built once from the
 * image's black matrix and reused for both attempts. After the optional point callback from the
 * hints has seen each corner point, a successful decode becomes a Result that carries the text,
 * raw bytes, points and metadata. reset has no state to clear.
 */
package com.teltatra.sdk.allin.zxing.aztec;

import com.teltatra.sdk.allin.zxing.BarcodeFormat;
import com.teltatra.sdk.allin.zxing.BinaryBitmap;
import com.teltatra.sdk.allin.zxing.DecodeHintType;
import com.teltatra.sdk.allin.zxing.FormatException;
import com.teltatra.sdk.allin.zxing.NotFoundException;
import com.teltatra.sdk.allin.zxing.Reader;
import com.teltatra.sdk.allin.zxing.Result;
import com.teltatra.sdk.allin.zxing.ResultMetadataType;
import com.teltatra.sdk.allin.zxing.ResultPoint;
import com.teltatra.sdk.allin.zxing.ResultPointCallback;
import com.teltatra.sdk.allin.zxing.aztec.decoder.Decoder;
import com.teltatra.sdk.allin.zxing.aztec.detector.Detector;
import com.teltatra.sdk.allin.zxing.common.DecoderResult;

import java.util.List;
import java.util.Map;

/**
 * This implementation can detect and decode Aztec codes in an image.
 *
 */
public final class AztecReader implements Reader {

  /**
   * Locates and decodes an Aztec code in an image.
   *
   * @return a Result representing the content encoded by the Aztec code
   * @throws NotFoundException if an Aztec code cannot be found
   * @throws FormatException if an Aztec code cannot be decoded
   */
  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, FormatException {
    // Same as passing no hints, so no result-point callback is made.
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image,
                       Map<DecodeHintType,?> hints) throws NotFoundException, FormatException {

    // Exceptions from the first attempt are kept so that, if the mirrored retry also fails, the
    // first attempt's failure is reported instead of the retry's.
    NotFoundException notFoundException = null;
    FormatException formatException = null;
    Detector detector = new Detector(image.getBlackMatrix());
    DecoderResult decoderResult = null;
    AztecDetectorResult detectorResult = null;
    ResultPoint[] points = null;
    try {
      detectorResult = detector.detect(false);
      points = detectorResult.getPoints();
      decoderResult = new Decoder().decode(detectorResult);
    } catch (NotFoundException e) {
      notFoundException = e;
    } catch (FormatException e) {
      formatException = e;
    }

    // Retry with the mirrored detection when the normal one failed
    if (decoderResult == null) {
      // For example, if the normal pass finds no symbol and the mirrored pass finds one but cannot
      // decode it, the caller still gets the NotFoundException from the normal pass. The retry's
      // own exception is thrown only when the first pass recorded none.
      try {
        detectorResult = detector.detect(true);
        points = detectorResult.getPoints();
        decoderResult = new Decoder().decode(detectorResult);
      } catch (NotFoundException e) {
        if (notFoundException != null) {
          throw notFoundException;
        }
        if (formatException != null) {
          throw formatException;
        }
        throw e;
      } catch (FormatException e) {
        if (notFoundException != null) {
          throw notFoundException;
        }
        if (formatException != null) {
          throw formatException;
        }
        throw e;
      }

    }

    if (hints != null) {
      ResultPointCallback rpcb = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
      if (rpcb != null) {
        // points is never null here, because decoderResult is set only after points in the same
        // try block.
        for (ResultPoint point : points) {
          rpcb.foundPossibleResultPoint(point);
        }
      }
    }

    // The Result is stamped with the current system time in milliseconds.
    Result result = new Result(decoderResult.getText(),
        decoderResult.getRawBytes(),
        decoderResult.getNumBits(),
        points,
        BarcodeFormat.AZTEC,
        System.currentTimeMillis());

    List<byte[]> byteSegments = decoderResult.getByteSegments();
    if (byteSegments != null) {
      result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    // The count adds the corrections made during detection to those made during decoding. For
    // example, 1 corrected while detecting and 3 while decoding is stored as 4.
    int numErrorsCorrected = detectorResult.getErrorsCorrected() +
        decoderResult.getErrorsCorrected();
    result.putMetadata(ResultMetadataType.ERRORS_CORRECTED, numErrorsCorrected);
    // The identifier is "]z" followed by the decoder's modifier, so a modifier of 0 gives "]z0".
    result.putMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER, "]z" + decoderResult.getSymbologyModifier());
    return result;
  }

  /**
   * Each decode builds a new Detector and Decoder, so nothing carries over between calls.
   */
  @Override
  public void reset() {
    // do nothing
  }

}
