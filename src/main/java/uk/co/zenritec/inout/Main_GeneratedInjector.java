/*
 * Declares the method through which a Main receives its injected dependencies.
 */
package uk.co.zenritec.inout;

public interface Main_GeneratedInjector {
  void injectMain(Main main);
}
