/*
 * Wraps a failed outcome in a Failure that holds its Throwable. exceptionOrNull hands back that
 * Throwable for a Failure and null for any other object.
 */
package app.result;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Result<T> implements Serializable {

  public static final Throwable exceptionOrNull(Object obj) {
    // Any object that is not a Failure, null included, yields null.
    return obj instanceof Failure ? ((Failure)obj).exception : null;
  }

  public static final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable th) {
      this.exception = th;
    }

    @Override
    public boolean equals(Object o) {
      // Two Failures are equal when their exceptions are equal or both null, through
      // Intrinsics.areEqual.
      return o instanceof Failure && Intrinsics.areEqual(this.exception, ((Failure) o).exception);
    }

    @Override
    public int hashCode() {
      return this.exception.hashCode();
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder("Failure(");
      builder.append(this.exception);
      builder.append(')');
      return builder.toString();
    }
  }
}
