package com.pelvino.triton;

/**
 * The base of the chat, call and settings screens: the same fragment base as BaseFragment, so the
 * host activity hears of each screen through BaseFragment.OnFragmentSelectedListener.
 */
public class BaseChatFragment extends BaseFragment {
}
