package awaiting;

import java.util.concurrent.CountDownLatch;

import tasks.OnCanceledListener;
import tasks.OnFailureListener;
import tasks.OnSuccessListener;

/** A latch counted down when the awaited task succeeds, fails or is canceled. */
public final class AwaitListener implements OnSuccessListener, OnFailureListener, OnCanceledListener {
  public final CountDownLatch latch = new CountDownLatch(1);

  @Override
  public void onSuccess(Object result) {
    latch.countDown();
  }

  @Override
  public void onFailure(Exception e) {
    latch.countDown();
  }

  @Override
  public void onCanceled() {
    latch.countDown();
  }
}
