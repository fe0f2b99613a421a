/*
 * Serves a fixed set of pager pages from two parallel lists of fragments and titles. addFragment
 * must fill both lists before the pager asks for pages. The updateFragment overloads pass new task
 * data to the page at a position, and only when that page is a TaskDetailsFragment.
 */
package com.mivalio.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.mivalio.fragments.TaskDetailsFragment
import com.mivalio.models.taskdetails.TaskData

/**
 * A null manager throws at construction because of the non-null assertion.
 */
class TaskDetailsFragmentAdapter(manager: FragmentManager?) : FragmentStatePagerAdapter(manager!!) {
    private val mFragmentList: MutableList<Fragment> = ArrayList()
    private val mFragmentTitleList: MutableList<String> = ArrayList()
    override fun getItem(position: Int): Fragment {
        return mFragmentList[position]
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    /**
     * Adds to both lists together so that a page and its title share one index.
     */
    fun addFragment(fragment: Fragment, title: String) {
        mFragmentList.add(fragment)
        mFragmentTitleList.add(title)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return mFragmentTitleList[position]
    }

    /**
     * A page of any other fragment type is silently left as it is.
     */
    fun updateFragment(position: Int, currentTask: TaskData) {
        val fragment = mFragmentList[position]
        if (fragment is TaskDetailsFragment) {
            fragment.updateFragment(currentTask)
        }
    }

    fun updateFragment(position: Int, jobId: Int, vendorId: Int) {
        val fragment = mFragmentList[position]
        if (fragment is TaskDetailsFragment) {
            fragment.updateFragment(jobId, vendorId)
        }
    }
}
