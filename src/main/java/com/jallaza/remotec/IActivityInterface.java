package com.jallaza.remotec;

/**
 * Callbacks for a three-step flow, one method per step.
 */
public interface IActivityInterface {
  void onStepOne();
  void onStepTwo();
  void onStepThree();
}
